package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How tracks are played. This app streams or plays them directly.
 */
public enum PlayerType {
    /**
     * The only value, so every playlist is played this way.
     */
    STREAM
}
