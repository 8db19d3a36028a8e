/*
 * Loads, expands and saves playlists on an IntentService worker thread, one action intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: a
 * load reads a file through loadPlaylist, an expand builds a new playlist from four string-array
 * resources over the static currentPlaylist, and a save writes currentPlaylist through
 * savePlaylist. Every status change goes through setStatus, which also persists it so the static
 * readers such as isLoading work from other components. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread is
 * using.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531075_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys use a prefix without the Audio531075 segment, unlike the action and broadcast
     * names, and getPrefix returns only the latter form.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key under which setStatus persists the status, in the preferences file named after the
     * service prefix.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can use it unchecked.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Static, so a loaded or expanded playlist outlives this service instance and later expand and
     * save requests can use it.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand and never cleared within this instance.
     */
    private volatile boolean cancelled = false;

    public Audio531075_PlaylistManager() {
        super("Audio531075_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, because only a positive limit is enforced. An intent
     * built without this extra gets one day (86,400,000 ms) from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio531075_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist is produced: stale, not found, I/O error, cancelled, or a
     * FAILED store state. The last two set no status here, so the caller still sees LOADING. For
     * example, with now at 1,000,000 and a timestamp of 900,000, the age is 100,000, which a
     * one-day limit accepts. A timestamp of 1,100,000 gives an age of -100,000, which is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // add to the measured age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    long age = now - this.loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch blocks set newStatus; the successful and stale paths have already
            // set their own status.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null or empty filename before touching the store. Every failure broadcasts an
     * error carrying the filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader makes a save the store that onDestroy and a cancel see. onDestroy
        // leaves it alone while the status is SAVING, but onStartCommand still marks it CANCELLED.
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field changes first and the write then goes through commit, which is synchronous, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPref(PREF_STATUS, this.status);
    }

    /**
     * The status name travels with the error, so receivers can tell NOT_FOUND, ERROR_SAVING,
     * CANCELLED_EXPANDING and the other failures apart. Null filename and id extras are left out
     * rather than put as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives UNKNOWN when the key was never written. saveStatusPref stores name(), which valueOf
     * turns back into the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that expand and save work on, without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXPANDING counts for both isLoading and isSaving, while isExpanding matches it alone. All
     * three read the persisted value, which stays as last written after the service stops.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running store, unless a save is under way, and a pending or running
     * expander, so work left over when the service is torn down stops.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistStore.StoreState.PENDING || this.loader.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request leaves
                // a status trail: LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel check comes before the null check, so a load that finished but was
                // cancelled reports CANCELLED_LOADING and does not publish its playlist.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING. It
                    // stays LOADING when the store ended FAILED without an exception.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // The four ids default to 0 when absent, and each is passed to getStringArray, so
                // a caller must supply all four string-array resources.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrives before the expander exists is caught here.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its other metadata, so the result differs only in its tracks.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.expander != null) {
                            String[] audioFiles = resources.getStringArray(filesResID);
                            String[] audioTitles = resources.getStringArray(titlesResID);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResID);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResID);
                            this.expander.description = playlistToExpand.description;
                            this.expander.author = playlistToExpand.author;
                            this.expander.category = playlistToExpand.category;
                            this.expander.artwork = playlistToExpand.artwork;
                            expandedPlaylist = this.expander.setTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                        }
                    }
                }
                // A cancel that arrived while the tracks were being built is checked before the
                // null result, so it reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded playlist, as the broadcast and
                        // currentPlaylist do, so a track waiting for it can play.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion first, and the persisted status then ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is still
                // null or no filename was given.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
