package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The tracks of an audio activity with the current track and the play modes. Built from the
 * Audio531075_track_* arrays (PlaylistBuilder, or PlaylistExpander in the playlist manager) or
 * read back from a file (PlaylistStore).
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum AdvanceReason {MANUAL, TRACK_ENDED}

    enum PlaylistType {AUTOMATIC}

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /* Sub-folder of assets/ holding the asset tracks, "" for the assets root */
    public String folder = "";
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track; the first track added makes it 0.
     */
    private int currentIndex = -1;

    /**
     * Takes the playlist a store has loaded; a null store (or one that loaded nothing) gives an
     * empty playlist for the builders to fill.
     */
    Playlist(PlaylistStore store, Context context) {
        JSONObject json = store != null ? store.json : null;
        if (json == null) {
            return;
        }
        // save's put drops a null value from the JSON, so a field that was null comes back here as
        // null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        artwork = json.optString("artwork", null);
        folder = json.optString("folder", "");
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        for (int i = 0; order != null && i < order.length(); i++) {
            // An entry that is not a number reads as 0.
            shuffleOrder.add(order.optInt(i));
        }
        // It is not checked against the track count; every getter goes through isValidIndex, so an
        // out-of-range saved index gives no current item.
        currentIndex = json.optInt("currentIndex", -1);
        // The saved name must be one of the enum's constants; any other throws
        // IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
    }

    int size() {
        // items is public and may have been set to null; that counts as empty.
        return items != null ? items.size() : 0;
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    /* A track is there and has something to open */
    boolean canPlayAt(int i) {
        String url = getUrl(i);
        return url != null && url.length() > 0;
    }

    /* The same playlist, perhaps another copy of it */
    boolean matches(Playlist other) {
        // Only ids are compared, so two playlists with null ids match.
        return other != null && Objects.equals(id, other.id);
    }

    static boolean equals(Playlist a, Playlist b) {
        // The item lists are compared with List.equals, element by element in order.
        return a == b || (a != null && a.matches(b) && Objects.equals(a.items, b.items));
    }

    /**
     * Builds a permutation of 0..size-1, e.g. [2, 0, 1] for three tracks.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    boolean previous() {
        // With no current track the position is -1, so this asks for -2: the last track unless
        // repeat is OFF.
        return moveTo(orderPosition() - 1);
    }

    /**
     * A track that ended under ONE_TRACK plays again; any other move, a manual one under ONE_TRACK
     * included, goes to the next track in play order.
     */
    boolean advance(AdvanceReason reason) {
        // The isValidIndex check makes ONE_TRACK with no current track move to the first track
        // instead of reporting success.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex)) {
            return true;
        }
        return moveTo(orderPosition() + 1);
    }

    /**
     * Makes the track at this place in play order the current one. Past either end it wraps
     * around unless repeat is OFF, when it returns false and leaves the index alone.
     */
    private boolean moveTo(int position) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With 5 tracks and repeat on, position 5 wraps to 0 and -1 (or -2) wraps to 4.
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = position < 0 ? count - 1 : 0;
        }
        // In shuffle the position indexes shuffleOrder: with order [2, 0, 1], position 1 makes
        // track 0 current.
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return true;
    }

    /* Where the current track is in play order, -1 when there is none */
    private int orderPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // isShuffled may rebuild the order first, so the lookup uses the new order. A track
        // missing from it gives -1.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * True in SHUFFLE mode. A playlist whose modes were set after it was built may have no shuffle
     * order yet, or one for other tracks: a new one is made then.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A rebuilt order is random, so the next or previous track jumps to an unrelated place.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /* The tracks hold a remote kind, which the playlist manager expands and saves */
    static boolean isExpandable(Context c) {
        // One "url" or "live" entry anywhere in the types array is enough.
        for (String type : c.getResources().getStringArray(R.array.Audio531075_track_types)) {
            if ("url".equals(type) || "live".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /* Adds track i of the resource arrays */
    private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // titles, descriptions and types must be at least as long as files, or this throws
        // ArrayIndexOutOfBoundsException.
        items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    static class PlaylistBuilder {

        enum PlaylistSource {RESOURCES}

        public String id;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public PlaylistSource source;

        private final Context context;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistBuilder(Context c) {
            context = c;
        }

        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        Playlist build() {
            // A null store gives an empty playlist with the default modes, which the fields below
            // override.
            Playlist playlist = new Playlist(null, context);
            playlist.id = id;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            for (int i = 0; files != null && i < files.length; i++) {
                playlist.addTrack(files, titles, descriptions, types, i);
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. The save time is stored with it and
     * read back into timestamp, so the playlist manager can tell a stale file.
     */
    static class PlaylistStore {

        enum StoreState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile so a CANCELLED set on another thread is seen by load.
         */
        volatile StoreState state = StoreState.PENDING;
        long timestamp;

        /* The playlist to save */
        private Playlist playlist;
        /* What load read, for the Playlist constructor */
        private JSONObject json;

        PlaylistStore() {
        }

        PlaylistStore(Playlist p) {
            playlist = p;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read or is not a saved playlist. A store cancelled beforehand reads nothing.
         */
        void load(Context c, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.openFileInput(filename), "UTF-8"));
                try {
                    String line;
                    // readLine drops the line breaks. Valid JSON can hold raw newlines only
                    // between tokens, so the joined text parses the same.
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                } finally {
                    reader.close();
                }
                JSONObject read = new JSONObject(text.toString());
                // A file without a timestamp throws here, before json is set, so the store ends
                // FAILED.
                timestamp = read.getLong("timestamp");
                json = read;
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type for any unreadable file.
                throw new IOException(e);
            } finally {
                // A cancel that came meanwhile is kept
                if (!isCancelled()) {
                    // A missing file (FileNotFoundException) also passes here and ends FAILED.
                    state = json != null ? StoreState.DONE : StoreState.FAILED;
                }
            }
        }

        void save(Context c, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONObject saved = new JSONObject();
                // Needs the store built with a playlist.
                saved.put("id", playlist.id);
                saved.put("name", playlist.name);
                saved.put("description", playlist.description);
                saved.put("author", playlist.author);
                saved.put("category", playlist.category);
                saved.put("artwork", playlist.artwork);
                saved.put("folder", playlist.folder);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.trackType));
                }
                saved.put("items", tracks);
                saved.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                saved.put("currentIndex", playlist.getCurrentIndex());
                saved.put("shuffleMode", playlist.shuffleMode.name());
                saved.put("repeatMode", playlist.repeatMode.name());
                long now = System.currentTimeMillis();
                saved.put("timestamp", now);

                // MODE_PRIVATE replaces any file of that name.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // The timestamp and DONE are set only after the file is closed, so a failed write
                // keeps the previous timestamp.
                timestamp = now;
                state = StoreState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception leaves the state RUNNING, and that becomes FAILED here.
                if (state == StoreState.RUNNING) {
                    state = StoreState.FAILED;
                }
            }
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the track arrays on the playlist manager's worker thread. cancel()
     * may come from the main thread at any time; build() then stops and returns null.
     */
    static class PlaylistExpander {

        enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * volatile so a cancel() from the main thread is seen by build() on the worker thread.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist(null, null);
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            for (int i = 0; files != null && i < files.length; i++) {
                // Checked before each track, so a cancel stops the build within one track.
                if (isCancelled()) {
                    return null;
                }
                playlist.addTrack(files, titles, descriptions, types, i);
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            return playlist;
        }
    }
}
