package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The track type comes from R.array.Audio531075_track_types: "asset" (url
 * is a file name in assets/, under the playlist's folder), "url" (a remote file, which can be
 * cached) or "live" (a live stream).
 */
public class AudioItem implements Parcelable {

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /* Never null */
    public StreamInfo streamInfo;

    /**
     * Only "asset", "url" and "live" are recognised. Any other value, or null, makes isAsset,
     * isStream and isCacheable all false.
     */
    final String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        // streamInfo is derived here from trackType, so it is never null and is rebuilt after a
        // parcel round trip.
        this.streamInfo = new StreamInfo("live".equals(trackType));
    }

    static class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        boolean isLive() {
            return live;
        }
    }

    boolean isAsset() {
        return "asset".equals(trackType);
    }

    /* A remote track: a file or a live stream */
    boolean isStream() {
        return "url".equals(trackType) || "live".equals(trackType);
    }

    /* A remote file; a live stream has no end and is never cached */
    boolean isCacheable() {
        return "url".equals(trackType);
    }

    /**
     * The stand-in for "no track": its url is null, so it never matches a playlist entry.
     */
    static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * This compares every field, not only url, so two entries with the same url and different
     * titles are different tracks.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return Objects.equals(a, b);
    }

    /**
     * Trims the url and drops trailing slashes, so "http://host/a/" and " http://host/a" compare
     * equal (callers compare the results ignoring case). A null url gives "".
     */
    static String normalizeUrl(String url) {
        String result = url != null ? url.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // streamInfo is left out because it follows from trackType.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(trackType, other.trackType);
    }

    @Override
    public int hashCode() {
        // It uses the same fields as equals, so equal items hash alike.
        return Objects.hash(url, title, description, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel, where trackType is read fourth, before
        // artist.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, in the order writeToParcel wrote them
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
