package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (a file in assets/,
 * or a remote file) is copied to the public Ringtones, Notifications or Alarms folder, added to
 * MediaStore with the flag of its type, and set through RingtoneManager. The outcome is a local
 * broadcast: RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action carries this prefix, so senders and receivers must build
     * the same full strings.
     */
    private static final String PREFIX = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        // IntentService handles intents one at a time on a worker thread, so two requests never
        // write the same file at once.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        try {
            // Without RINGTONE_TYPE the track becomes the ringtone. A missing AUDIO_ITEM fails
            // inside setRingtone and ends as ERROR.
            setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            action = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }

        Intent result = new Intent(action);
        // An intent's categories must all appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * type is one of RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     * From Android 10 MediaStore places the file in the public folder itself (RELATIVE_PATH);
     * before, the row names the file's path. Either way the track is written through the row's uri.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {

        // Any type other than notification or alarm, 7 for example, goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Only the last segment is kept, so "tones/bell.mp3" is stored as "bell.mp3". Tracks with
        // the same file name in different folders share one target.
        String name = Uri.parse(item.url).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName gives null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag that matches type is true. A type outside the three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists, so its result is not checked.
            publicDirectory.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(publicDirectory, name).getAbsolutePath());
        }

        // The track is opened first, so a missing one adds no row
        Uri uri;
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // An earlier set of this tone left a row with the same path, which a second insert may not repeat
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA
                        + "=?", new String[]{values.getAsString(MediaStore.MediaColumns.DATA)});
            }
            // A null uri ends as the ERROR broadcast, and the default tone is left unchanged.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies until end of stream, so any length works.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }

        // This is reached only after the whole track has been written through uri.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Assets inside a playlist folder are opened as folder/url, like the player does.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {

        if (item.isAsset()) {
            // An empty folder counts as none: folder "pack" with url "a.mp3" opens "pack/a.mp3",
            // and no folder opens "a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // The limit applies to connecting and to each wait for data, not to the whole download.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // HttpURLConnection throws IOException here on a 4xx or 5xx answer, which ends as ERROR.
        return connection.getInputStream();
    }
}
