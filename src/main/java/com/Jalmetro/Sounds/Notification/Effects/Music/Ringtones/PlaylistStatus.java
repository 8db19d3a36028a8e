package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Steps of the playlist manager's work, as recorded in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each end in success, error or cancellation; saving has no cancelled
     * step.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
