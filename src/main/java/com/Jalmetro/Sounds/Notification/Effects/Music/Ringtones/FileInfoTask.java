package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track from its url (a remote address or a local path).
 */
class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Audio531075.TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The form with headers takes both remote urls and local paths
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
    }
}
