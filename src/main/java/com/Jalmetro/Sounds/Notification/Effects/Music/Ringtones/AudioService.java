package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is driven by the action intents that the
 * activity starts it with, and reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PLAY = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.";

    /**
     * The service that is running, so the static playlist hand-over can reach it. Set in onCreate
     * and cleared in onDestroy.
     */
    private static AudioService runningService;

    /** Index played when a pending playlist arrives and playOnLoad is still set. */
    int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingTitle = "";
    private String pendingPlaylistId;
    private boolean playOnLoad;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {

        releasePlayer();
        // It is cleared only if it is still this instance, so a newer service created before this
        // one's destroy keeps its entry.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * A PLAY naming a playlist that this service does not hold is remembered, and the playlist is
     * asked for through the PLAYLIST_LOAD_INTENT it carries. The track is played once
     * onPlaylistLoaded or onPlaylistExpanded hands that playlist over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is treated as carrying no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {

            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id plays from the playlist already held, and play ignores
            // it when no playlist is held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {

                pendingPlaylistId = playlistId;
                // A later PLAY for another playlist replaces this one, so only the latest id is
                // waited for.
                startIndex = index;
                playOnLoad = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // If the PendingIntent was cancelled, nothing is loaded, and the request
                        // stays pending until a playlist with that id is handed over.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }

        } else if (ACTION_PAUSE.equals(action)) {

            // Pause acts only while playing. While preparing, the request is dropped and playback
            // starts when preparation ends.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }

        } else if (ACTION_STOP.equals(action)) {

            stop();

        } else if (ACTION_PREVIOUS.equals(action)) {

            // Playback happens only when previous() returns true, and the index it moved to is
            // then read back.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }

        } else if (ACTION_NEXT.equals(action)) {

            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    /**
     * The playlist manager calls in from its worker thread, so the hand-over is posted to the main
     * thread, where the player lives. Only the playlist a PLAY is waiting for is taken.
     */
    private static void handOver(final Playlist newPlaylist) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                AudioService service = runningService;
                // Playlists with another id, or ones arriving when no PLAY is pending, are
                // ignored.
                if (service != null && newPlaylist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(newPlaylist.id)) {

                    // The id is cleared before playing, so a second hand-over of the same playlist
                    // does not restart it.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    // setPlayOnLoad can clear this flag, so the playlist is installed without
                    // starting playback.
                    if (service.playOnLoad) {
                        service.play(service.startIndex);
                    }
                }
            }
        });
    }

    /**
     * Resumes when the track at index is the paused one. Otherwise the old player is dropped and
     * the track is prepared: assets from the playlist's folder in assets/, other tracks by url.
     * A track that cannot be opened stops playback with an ERROR broadcast.
     */
    private void play(int index) {

        if (playlist == null || !playlist.canPlayAt(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // Resuming needs the same index and an equal item, so a changed entry at that index is
        // prepared again.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(item, currentItem)) {

            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released first, and any late callbacks from it fail the mediaPlayer ==
        // player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The title falls back to the url when it is null or empty.
        setNowPlayingTitle(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // TRACK_CHANGED is sent before preparing, so listeners see the new track even if it then
        // fails.
        broadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before setDataSource, so a failure goes from Preparing to Stopped with
        // a STATE_CHANGED broadcast.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {

                String folder = playlist.folder;
                // Example: folder "songs" and url "a.mp3" open "songs/a.mp3", while no folder
                // opens "a.mp3" at the assets root.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0
                        ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // This is asynchronous: onPrepared starts playback and onError reports a failure.
            player.prepareAsync();

        } catch (IOException e) {
            fail();
        }
    }

    /* Stops with the no-track state, then tells why the current track cannot be played. */
    private void fail() {

        // The title is read before stop, which clears it to "".
        String title = nowPlayingTitle;
        stop();
        broadcast(newBroadcast("ERROR").putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void stop() {

        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingTitle("");
    }

    private void releasePlayer() {

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Callbacks from a released or replaced player are ignored.
        if (mediaPlayer == player) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the playlist moves by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        if (mediaPlayer == player) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {

        // A broadcast is sent only on a change, and the playlist's copy of the state is kept in
        // step.
        if (newState != state) {
            state = newState;
            if (playlist != null) {
                playlist.playbackState = newState;
            }
            broadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA_STATE, newState.name()));
        }
    }

    private void setNowPlayingTitle(String title) {

        nowPlayingTitle = title;
        // This is sent on every call, even when the title is unchanged.
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_NOW_PLAYING_TEXT, title));
    }

    private Intent newBroadcast(String name) {

        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // A receiver's filter must include CATEGORY_DEFAULT to match, since every category of an
        // intent must appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read as OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /* Position and duration are known only once the player is prepared. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Only Playing and Paused mean the player is prepared; Preparing does not.
     */
    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while idle: stopped with no player prepared or preparing. */
    boolean isStarted() {
        return state == PlaybackState.Stopped && player == null;
    }

    boolean isStreaming() {
        // hasTrack is checked first because currentItem stays set after stop while the player is
        // released.
        return hasTrack() && currentItem.isStream();
    }

    boolean hasTrack() {
        return player != null;
    }

    String getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seeks a prepared track and reports the new position. */
    void seekTo(int millis) {

        if (isPrepared()) {
            // The broadcast carries the requested position, not the one the player settles on.
            player.seekTo(millis);
            broadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    PlaybackState getPlaybackState() {
        return state;
    }
}
