package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics line of a live stream's SHOUTcast server from /7.html on the stream's
 * host and port. On any failure the stream url is recorded in the activity's lastErrorHtml, so
 * the same stream is not queried again until some metadata arrives, and the result is null.
 */
class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Kept short because this only fetches one statistics line.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    StreamInfoTask(Audio531075.TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {

        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers clients that do not look like a browser with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                // readLine removes the line breaks, so the lines are joined with no separator.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }

            // Tags are stripped, so "<body>5,1,9,100,4,128,Song</body>" parses as
            // "5,1,9,100,4,128,Song". A parse failure lands in the catch.
            return TrackMetadata.parse(body.toString().replaceAll("<[^>]*>", ""));

        } catch (Exception e) {
            e.printStackTrace();
            // Set on the worker thread before null is handed to the callback.
            callback.activity.lastErrorHtml = url;
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so no connection is left open.
                connection.disconnect();
            }
        }
    }
}
