package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to the callback. A cancelled task
 * never reaches onPostExecute, so a closed progress dialog gets no late info dialog.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    final Audio531075.TrackInfoCallback callback;

    TrackInfoTask(Audio531075.TrackInfoCallback callback) {

        this.callback = callback;
    }

    /**
     * Reads the title tag from a retriever whose data source is set, then releases it. No title
     * gives the empty marker.
     */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever) {

        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A null and an empty title both give the shared EMPTY instance, which callers compare
            // by identity.
            return title != null && title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
        } finally {
            try {
                // Released even when extraction throws. A failed release is only logged, so it
                // never replaces the result.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {

        // Runs on the main thread. result is null when a subclass failed, so the callback must
        // accept null.
        callback.handleTrackInfo(result);
    }
}
