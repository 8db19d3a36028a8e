package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class PodcastPreferences {

    /**
     * This app offers no other player, so the type is always STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        // The context is never read, so any value, including null, gives STREAM.
        return PlayerType.STREAM;
    }
}
