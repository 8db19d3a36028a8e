package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What is known about a track beyond its playlist entry. For a live stream these are the fields
 * of its SHOUTcast server's /7.html line; a file's own tags only fill the song title.
 */
class TrackMetadata {

    /**
     * One shared instance, so identity marks "nothing found".
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;

    private final String songTitle;

    TrackMetadata(String songTitle) {

        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared "nothing found" instance; the activity tells it apart by identity.
     */
    static TrackMetadata empty() {

        return EMPTY;
    }

    String getSongTitle() {

        return songTitle;
    }

    /**
     * Parses "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
     * The song title is the rest of the line, so it may hold commas itself.
     *
     * @throws IllegalArgumentException when the line has too few fields or a count is no number
     */
    static TrackMetadata parse(String line) {

        // The limit of 7 keeps commas in the title: "5,1,9,100,4,128,Song, Live" gives the title
        // "Song, Live".
        String[] fields = line.trim().split(",", 7);
        // "5,1,9" has only three fields, so it is rejected.
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html line: " + line);
        }

        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        // NumberFormatException is an IllegalArgumentException, so a field that is not a number
        // matches the documented throw.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
