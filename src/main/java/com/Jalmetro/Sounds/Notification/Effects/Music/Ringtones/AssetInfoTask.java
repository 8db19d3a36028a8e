/*
 * Points a MediaMetadataRetriever at one asset's bytes and returns what the inherited readTitle
 * gets from it as a TrackMetadata, giving TrackMetadata.empty() when the retriever throws a
 * RuntimeException.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file in assets/. The descriptor, opened by the activity, is closed here.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Audio531075.TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {

        // Only the first descriptor passed is used.
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset's descriptor can point into the package file holding many assets, so the
            // offset and length limit reading to this asset's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            // Runs after both the return and the failure path, so the descriptor is closed either
            // way.
            try {
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
