/*
 * Runs a screen that lists a playlist of audio tracks above a bar of playback controls, and lets
 * the user play tracks, seek, shuffle, repeat, share, look up track info and set a track as
 * ringtone, notification or alarm sound. The playlist is either built directly from the track
 * resource arrays, or loaded and expanded by the per-activity playlist manager service, which
 * answers with local broadcasts. Playback runs in AudioService and download state lives in
 * AudioCacheService. The activity binds to both in onStart and unbinds in onStop, and it keeps its
 * own playlist in step with the service's, sharing one instance when the two match. Shuffle and
 * repeat modes are saved in shared preferences and win over the modes stored in a playlist.
 * Setting a sound is a chain of steps: write-settings permission, then storage permission, then
 * SetRingtoneService, with the request parked in pendingType and pendingTrackIndex between the
 * steps.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu callback, so the adapter built in refreshList receives this activity three times.
 */
public class Audio531075 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /* Context menu group IDs */
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these group ids, and its item id is the track
     * position. onContextItemSelected switches on the group, so the values must stay distinct from
     * each other. onTrackContextMenu adds entries only for the ringtone, notification, alarm,
     * share and info groups.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_PLAY = 16;
    private static final int GROUP_STOP_PLAY = 17;
    private static final int GROUP_RESTART_PLAY = 18;
    private static final int GROUP_UNCACHE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult checks for it before
     * resuming a parked set-as request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* IDs for dialogs */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GET_TRACK_INFO is the spinner whose onPrepareDialog starts the lookup task.
     * DIALOG_TRACK_INFO shows the fields that showTrackInfo fills in once the task reports back.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the status-bar colour from the last toolbar swatch, which becomes the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, stored even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether a service
     * title may replace it.
     */
    private String statusText;

    /**
     * Set when the audio connection arrives and cleared only in onDestroy. Most callers null-check
     * it because the bind is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from bindService's return value in onStart, so it can be true before cacheConnection
     * has actually delivered cacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started afresh on every cache-service connection and cancelled in onStop, so at most the
     * latest sync is referenced here.
     */
    private CacheSyncTask syncTask;

    /**
     * The view inflated for the info dialog in onCreateDialog. onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved in onSaveInstanceState and applied after
     * layout in onPrepareDialog, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is saved as a parcelable so a recreated activity
     * can rerun the lookup, and it is cleared once the result is shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The URL a stream lookup last failed for. It is written from a callback, read in
     * hasNewErrorHtml and saved in instance state. StreamInfoCallback resets it to null when
     * metadata arrives.
     */
    volatile String lastErrorHtml;

    /**
     * True when the playlist comes from the playlist manager and not from fixed resources. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not started from the notification. Whichever of
     * refreshList or the audio connection runs with both a playlist and a service consumes it, and
     * it is then reset so playback starts once.
     */
    private boolean startPlayback;

    /**
     * Raised when the framework asks for a retained instance and lowered again in every onPause.
     */
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null before the menu exists or when the menu
     * dropped it, in which case progressWhenReady defers the spinner until onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * True when the playlist can be expanded, which keeps the refresh action in the menu. It is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the info dialog is open. The dialog's OK and cancel handlers clear it,
     * onSaveInstanceState saves it, and onCreate uses it to keep a saved playlist whatever its
     * age.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. When it matches the service's playlist it is replaced by the
     * service's own instance, so the current index and playback state are shared between the two.
     */
    private Playlist playlist;
    private PendingCallback pendingCallback;

    /**
     * These views are found lazily by their setters. seekBar and titleView are nulled in onStop so
     * they are looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when the class is not listed, and it picks the fallback share title.
     */
    int activityIndex;

    // Pending request for setting a ringtone after a permission prompt
    private int pendingType;
    /**
     * pendingType is 1, 2 or 3 for ringtone, notification or alarm and doubles as the permission
     * request code. -1 in both fields means nothing is waiting.
     */
    private int pendingTrackIndex;

    /**
     * Refreshed in every onStart because the player preference may have changed while another
     * screen was in front.
     */
    private PlayerType playerType;

    /**
     * A single Toast is created on first use and then only has its text replaced, so a new message
     * reuses the same object instead of stacking another one.
     */
    private Toast toast;

    private int primaryColor;
    /**
     * primaryColor tints the play, pause, previous and next buttons and the time and title texts.
     * secondaryColor tints the shuffle and repeat indicators while they are off.
     */
    private int secondaryColor;

    private boolean serviceBound;
    /**
     * bindRequested is raised before bindService is called and serviceBound only when the
     * connection arrives. Checking both keeps onStart from binding twice while a connection is
     * pending, and lets onStop undo either state.
     */
    private boolean bindRequested;

    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Feature switches for the context menu entries and the toolbar share action. Each is checked
     * again when its action is handled.
     */
    private boolean shareActionEnabled;

    /**
     * Visibility the current-time view will get on the next blink step. Each step flips it.
     */
    private boolean titleBlinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and the asset error path use it to touch dialogs there.
     */
    private final Handler handler = new Handler();

    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * takes priority over startPlayback and is reset after its first use.
     */
    private int autoPlayTrack;

    private TitleBlinker titleBlinker;

    /**
     * Sets the non-zero starting values. -1 marks "none" for the activity index, the parked
     * request, the rotation and the auto-play track, and every feature switch starts enabled.
     */
    public Audio531075() {
        super();

        activityIndex = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;

        toast = null;

        // Set default colors
        primaryColor = 0xDFFFFFFF;
        // Both colours start at the same ARGB value and are replaced when applyThemeColors runs at
        // the end of onCreate and again on each toolbar swatch.
        secondaryColor = 0xDFFFFFFF;

        serviceBound = false;
        bindRequested = false;

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;

        titleBlinkOn = false;

        lastRotation = -1;

        autoPlayTrack = -1;

        // Each run flips the current-time view between visible and invisible, so repeated runs
        // make the paused position blink. startTitleBlinker posts the first run after the
        // blinker's interval, and stopTitleBlink makes the view visible again.
        titleBlinker = new TitleBlinker(new Runnable() {
            @Override
            public final void run() {

                // The time view is looked up lazily, so the blinker may fire before it exists. In
                // that case nothing changes.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is expected to be a LocalBinder whose serviceRef points at the
            // AudioService. Any other binder type makes this cast throw.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Draws the seek bar and buttons from the service's state before the playlists are
            // reconciled below.
            refreshPlaybackUi();

            // If we're supposed to be playing but we're paused, start blinking the status
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                startTitleBlinker();
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, is handed
            // ours with no play-on-load. A service already holding a matching playlist lends us
            // its instance, and the adapter is switched to it so the list shows the service's
            // current index. A non-matching service playlist is left alone.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Update the service's waiting playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                } else if (playlist.matches(servicePlaylist)) {

                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track beats the generic startPlayback flag. Both flags are
                // reset here so a later reconnect after onStop and onStart does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // only do this once
                    autoPlayTrack = -1;
                    startPlayback = false;

                } else if (startPlayback) {
                    playTrack(0);

                    startPlayback = false;
                }
            }

            // Both getters prefer the saved preferences, so the icons show the user's choice even
            // if the service reports another mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is dropped. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The same LocalBinder pattern as the audio connection, this time for the cache
            // service.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file, saving the one in use
            // The service is moved onto the shared cache file. Any other open cache is saved and
            // closed first, so its entries are not lost when the file changes.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.m_cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.m_currentFile)) {
                        if (cacheService.m_currentFile == null || cacheService.m_currentFile.length() <= 0) {
                            cacheService.openCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.m_currentFile);
                            cacheService.closeCache(cacheService.m_currentFile);
                            cacheService.openCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.openCache("audio_cache.dat", false);
                }
            }

            // Start the Audio Cache Loader service to merge in the old cache
            String cacheFile = "Audio531075_cache.dat";
            if (cacheFile.length() > 0 && !AudioCacheService.wasNotFound(cacheService, cacheFile)
                    && !cacheFile.equals(cacheService.m_currentFile)) {

                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", cacheFile);
                intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Reconcile the playlist's cache entries with what is on storage and playing
            syncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services from a background thread, so its
            // activity field must be set before execute.
            syncTask.activity = Audio531075.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheServiceBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Redraws the seek position once a second while the service is playing. Each run schedules the
     * next one only if isPlaying is still true, so pausing ends the chain and the Playing
     * broadcast restarts it through refreshPlaybackUi.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int timeMillis = audioService.getCurrentPosition();
                    // -1 means the service has no position yet. The text then falls back to 0:00.
                    if (timeMillis != -1) {

                        seekBar.setProgress(timeMillis);
                        setCurrentTimeText(TimeFormatter.format(timeMillis));
                    } else {

                        seekBar.setProgress(timeMillis);
                        setCurrentTimeText("0:00");
                    }

                    // Re-update the position in a second
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item. For example, title "Song", artist "Ann"
     * and year "1999" give "Song (Ann, 1999)". A stream item then gets " " and its URL appended.
     * An item with no title uses its URL alone. The result always passes through the listening_to
     * format string, even when the title stays empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        String title = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            title = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // The parentheses are added only if at least one of artist, album or year is present.
            // The fields are joined with ", " in the order artist, album, year. For example, album
            // "Live" alone gives " (Live)".
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";

                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveAlbum) {
                    title += album;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }

                title += ")";
            }

            // Streams also get their URL
            if (audioItem.isStream()) {

                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.url;
            }

        } else if (audioItem != null && audioItem.url != null &&
                audioItem.url.length() > 0) {

            title = audioItem.url;
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Parks the request and then either runs it or asks for storage permission. With the
     * permission already granted, startSetRingtone runs at once and the parked values are cleared.
     * Otherwise the system prompt is shown, first behind an explanatory dialog when the platform
     * says a rationale is due. The grant comes back to onRequestPermissionsResult under the type
     * as its request code.
     */
    private void requestStorageThenSetAs(int type, int trackIndex) {

        // Remember the request so it can be resumed after asking for permission
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // The dialog routes both buttons to this one listener. Only the positive
                        // button goes on to the system prompt. Negative, any other button and
                        // cancelling all drop the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Forget the pending data
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:

                                // pendingType is passed as the request code so that
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio531075.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;

                            default:

                                // Forget the pending data
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Forget the pending data
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Maps the local type codes to RingtoneManager types. 1 becomes a ringtone, 2 a
        // notification sound and 3 an alarm sound, and any other value does nothing.
        switch (type) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Forget the pending data
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given maximum
     * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist. onCreate passes 0 while track info is
     * involved and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long age) {

        Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.LOAD",
                null, this, Audio531075_PlaylistManager.class);
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531075_playlist.json");
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);
        startService(intent);
    }

    /**
     * Shows the info dialog for an item once a lookup finishes. The task and item are cleared at
     * once so a save taken now records no pending lookup. The dialog work is posted to the handler
     * so it runs on the activity's thread whichever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // The progress dialog is removed, not merely dismissed, so the next info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String newline;
                    String shoutcast;

                    // Only real metadata adds the tag or stream title, and only a live stream's
                    // adds listener statistics. Both a null and the empty marker fall back to the
                    // plain item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        newline = System.getProperty("line.separator");

                        // A non-empty song title from the metadata goes below the item title after
                        // a blank line. For example, item "Radio One" with song "Tune" gives
                        // "Radio One", an empty line, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + newline + newline + metadata.getSongTitle() : item.title;

                        // Listener statistics are built only for a live stream: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line. For a non-live item this stays empty, so onPrepareDialog hides
                        // that section.
                        shoutcast = !item.streamInfo.isLive() ? "" : getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty, which hides those three sections
                    // of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll is reset so newly fetched info opens at the top rather than at
                    // the previous dialog's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. Sequential mode gets the plain shuffle icon in secondaryColor,
     * shuffle mode keeps the current drawable in primaryColor, and any other mode falls back to
     * the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is held: the local playlist, the service's playlist,
     * the indicator, the saved preference, and finally an optional toast. The local playlist is
     * shuffled first so its order can be copied to the service below.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String successMessage) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {

                // Share our shuffle order with the service's playlist if it fits
                boolean copied = false;
                // The service reuses our shuffle order only if it has no items or the same number
                // of items. For example, 10 shuffled entries against 10 service items are copied,
                // while against 12 items the service shuffles its own list.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }

                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Saved with commit under PLAYLIST_MODE. loadSavedShuffleMode reads it back, and that
        // saved value takes precedence in getShuffleMode and when playlists are loaded.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Tints the repeat indicator. OFF uses the plain icon in secondaryColor, ONE_TRACK the
     * repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor. The final
     * SRC_IN filter replaces any filter set inside a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {

            int color;
            switch (repeatMode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, saves it under
     * REPEAT_MODE with commit, and shows the toast only when a message is given. The options menu
     * passes null, so it changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String successMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so the listener must switch on which
     * button was pressed. Dismissing by back or touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the given status is true and the
     * service is playing this screen's playlist. For example, the service playing another screen's
     * list still shows play here.
     */
    private void updatePlayPauseButtons(boolean status) {

        boolean playing = status && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used from the sync task. It reports a file only while the cache service is connected, and an
     * empty or null path never counts as present.
     */
    private boolean cachedFileExists(String path) {

        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * True when the URL differs from the last failing one. After StreamInfoCallback clears
     * lastErrorHtml to null, any non-null URL counts as new, so the next stream lookup runs again.
     */
    boolean hasNewErrorHtml(String url) {

        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Parks the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package, and its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which then continues with the storage step. Any other choice drops
     * the request.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {

        // Remember the request so it can be resumed after the settings screen
        pendingType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        // Forget the pending data
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE: {

                        // Launch the settings activity to allow us to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }

                    default:

                        // Forget the pending data
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                // Forget the pending data
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /* Brings a newly loaded playlist in line with the playlist the service is using. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        // Does nothing without a service or a new playlist. When the service has no playlist at
        // all, the new one is simply handed over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // When the service already holds our playlist object, the index search is skipped
                // and only the playback state is copied. A different service playlist must match
                // the new one; otherwise the method returns without touching the service.
                if (!Playlist.equals(servicePlaylist, playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only when the item at that index is the same
                    // track the service is playing. Otherwise the playing item is searched in the
                    // new list, first by equals and then by URL ignoring case. For example, a
                    // playing item at ".../A.MP3" finds an entry ".../a.mp3" even when other
                    // fields differ.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem match = audioService.getCurrentItem();
                        index = -1;
                        if (match != null) {

                            // Try to match the item, then fall back to URL match
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int loop = 0; loop < size; loop++) {
                                    if (match.equals(newPlaylist.items.get(loop))) {
                                        index = loop;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String url = match.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int loop = 0; loop < size; loop++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(loop).url)) {
                                            index = loop;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed search leaves index at -1, and the new playlist then keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the list show the playing or paused marker
                // without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages. Repeated calls overwrite the text of the one shared toast.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Computes the two control colours and tints the controls. An argument of -1 means "use the
     * toolbar theme", whose contrast colour becomes primary, while any other value is used as
     * primary directly. Secondary starts equal to primary and is blended with the theme when one
     * resolves. onCreate passes -1, and each toolbar swatch passes its colour.
     */
    private void applyThemeColors(int actionBarColor) {

        // Colorize playback control buttons with the toolbar theme or the given color
        if (actionBarColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            primaryColor = actionBarColor;
        }

        // Colorize shuffle and repeat indicators with a blend of theme and primary color
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {

            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {

            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {

            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {

            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {

            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {

            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {

            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {

            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {

            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: storage mounted, a playlist, a
     * valid index, not a live stream, and cellular service for the ringtone type only. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * answers with a RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtone(int trackIndex, int type) {

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.streamInfo.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs a phone radio. Notification and alarm sounds are
                    // still allowed on devices whose phone type is NONE.
                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up only once. Later calls reuse the cached reference.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service without
     * play-on-load, and sends the play action with TRACK_INDEX. Starting the service before
     * binding keeps it running after onStop unbinds. Nothing is sent when the adapter has no item
     * at that index or no service is bound, although the playlist index has already moved.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service, since it replaces the title whenever titleView is null.
            titleView = null;

            // If the service isn't connected yet, bind to it
            if (!serviceBound) {
                // The bind reuses the play intent. The UI refresh then happens in
                // onServiceConnected instead of here.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label for toasts. For example, TYPE_ALARM gives the
     * alarm_sound string. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelResId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelResId = R.string.alarm_sound;
        }

        return getString(labelResId);
    }

    /**
     * statusText is stored first, so the text survives into onSaveInstanceState even when the
     * title view has not been found yet.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * The manager's current playlist is first set to an empty automatic playlist carrying this
     * screen's id, modes and owner. The EXPAND intent then names the four resource arrays and asks
     * for a save afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {

        // Start the playlist manager to rebuild the playlist
        Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531075_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio531075/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads the playlist from this static slot, because the intent carries only
        // resource ids and flags.
        Audio531075_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the list of track resources
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531075_track_files);
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531075_track_titles);
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531075_track_descriptions);
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531075_track_types);

        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531075_playlist.json");
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and restores the saved scroll position. Then it may start
     * playback: the auto-play track when one is set, otherwise track 0 when startPlayback is set.
     * Playback starts only if the service is started, or paused on a different playlist. For
     * example, a service paused on this same playlist is left paused, but the auto-play and start
     * flags are still consumed.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // Set or change the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Both branches require a playlist and a service. Without either, the flags stay set
            // for onServiceConnected to use.
            if (autoPlayTrack >= 0) {

                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                if (!startPlayback) {
                    return;
                }

                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }

            startPlayback = false;
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. The list position is kept
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /* Gets the repeat mode, from the preferences if saved. */
    private Playlist.RepeatMode getRepeatMode() {

        // The loader falls back to OFF when nothing is saved, so it returns null only if getPrefs
        // does. The playlist and service fallbacks below apply only in that case.
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;

            } else if (audioService != null) {
                result = audioService.getRepeatMode();

            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /* Gets the shuffle mode, from the preferences if saved. */
    private Playlist.ShuffleMode getShuffleMode() {

        // As with repeat, the saved value or SEQUENTIAL comes back whenever preferences exist, so
        // the fallbacks run only without them.
        Playlist.ShuffleMode result = loadSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;

            } else if (audioService != null) {
                result = audioService.getShuffleMode();

            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {

        SharedPreferences preferences = getPrefs();
        return preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        SharedPreferences preferences = getPrefs();
        return preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls back to the saved first visible row, or row 0 when none was saved. A saved index
     * beyond the end of a shorter playlist is passed to the layout manager as is.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. When a playlist
     * exists it also stores the playback state name and the current track index. Nothing is
     * written before the layout manager exists.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the playback state as well
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and the current-time text back to zero, for the Stopped broadcast.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist matches ours.
     * Most controls use this to decide between driving the service and moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager is treated as having cellular service. Only a phone type
     * of NONE counts as no service.
     */
    private boolean hasCellularService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag stops a second post while a blink is pending. Otherwise paused broadcasts
     * and reconnects would stack runnables.
     */
    private void startTitleBlinker() {

        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Only a fully mounted volume counts here. Read-only storage is not enough to set a sound.
     */
    private static boolean isStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with a spinner. If the menu is not built yet, progressWhenReady
     * records the request so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not show a stale spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. If the service plays this playlist, the seek bar
     * is enabled and its range, position, title and times come from the service, the one-second
     * updater is scheduled while playing, and the seek listener is installed. Otherwise everything
     * resets to zero, the title shows no_track, blinking stops and the list is redrawn.
     */
    public void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    this.seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when no title view is
                    // cached yet, no status text exists, or the text is still no_track. An error
                    // text already shown is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingTitle());
                    }

                    int timeMillis = audioService.getCurrentPosition();
                    if (timeMillis != -1) {
                        this.seekBar.setProgress(timeMillis);
                        setCurrentTimeText(TimeFormatter.format(timeMillis));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    timeMillis = audioService.getDuration();
                    // A duration of -1 from the service shows as 0:00.
                    setTotalTimeText(timeMillis != -1 ? TimeFormatter.format(timeMillis) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {

                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. Only user drags seek, and only
                // while this playlist is the service's. The time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            // Tell the audio service to seek to this position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state comes from the service's own isPlaying, not from the playlist's
                // stored state.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // We're not playing, disable the seekbar and show the no track text
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();
            refreshListView();
        }
    }

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * slot first. The PLAYLIST_SAVED broadcast that follows changes nothing on screen.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.action.SAVE",
                null, this, Audio531075_PlaylistManager.class);
        intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531075_playlist.json");

        Audio531075_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Visibility is restored after stopping, so a blink step that hid the time does not leave it
     * hidden.
     */
    private void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes recyclerView was set in onCreate. A missing adapter is skipped.
     */
    private void refreshListView() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Negative positions, such as a click on a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position, which onContextItemSelected uses as the index.
     * The info entry is added only for a non-null item, and the ringtone entry also needs cellular
     * service.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            // Build a context menu for this list item
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_GET_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularService()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio531075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the write-settings screen returns, a parked request continues into the
     * storage-permission step if writing is now allowed. Otherwise it is dropped. The result code
     * is not consulted, only the current permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parked values must be set. -1 in either field means the request was already
                // handled or abandoned.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetAs(pendingType, pendingTrackIndex);
                }
            } else {

                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. The play, pause and stop actions do nothing
     * until the service is bound.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            // Hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist. PLAYER_TYPE 0 is sent as the player type.
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist, the previous and next actions go to it.
                // Otherwise only the local cursor moves and the list is redrawn, which changes the
                // highlighted row without playing anything.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles between the two modes. Anything other than sequential counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the context menu entries by group, using the item id as the track position. An id of
     * -1 and unknown groups go to the superclass. Every known group returns true even when its
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            boolean logEvent = false;

            int group = item.getGroupId();
            switch (group) {

                case GROUP_RINGTONE:

                    if (ringtoneEnabled) {
                        // Write-settings permission is obtained first. Its result path then calls
                        // requestStorageThenSetAs, so both permissions are in place before the
                        // service runs.
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(1, id);
                        } else {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(2, id);
                        } else {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }
                    break;

                case GROUP_ALARM:

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(3, id);
                        } else {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }
                    break;

                // Shares the item's "listening to" text as plain text. A missing playlist or item
                // shows an error toast instead.
                case GROUP_SHARE:

                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String title = getNowPlayingText(audioItem);

                                // If we still don't have any title, use the activity title
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog. Its onPrepareDialog starts the
                // actual lookup from trackInfoItem.
                case GROUP_GET_INFO:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            // Stash the item in a field for the progress dialog
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a cacheable non-live item and plays it afterwards. The play intent
                // names the track index, playlist id, manager prefix, title and a pending intent
                // that reloads the playlist file. Each pending intent gets its own request id from
                // the generator, so the two do not replace each other.
                case GROUP_DOWNLOAD_AND_PLAY:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {

                            int requestId = RequestIdGenerator.next();
                            String title = audioItem.title;

                            // Plays this item once it has been downloaded
                            Intent playIntent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio531075_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio531075_PlaylistManager.createLoadIntent(this, "Audio531075_playlist.json");
                            playIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service starts the download directly. Otherwise a
                                // DOWNLOAD intent starts the service with the URL, the auto-play
                                // flag and the play intent.
                                if (cacheService != null) {

                                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {

                                    Intent downloadIntent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // A plain download with auto-play off. It goes through startService when the cache
                // service is not bound, which also launches the service.
                case GROUP_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {

                            if (cacheService == null) {

                                // If the cache service is not already started, this will also start it
                                Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;

                // Only queued or downloading items can be cancelled. The cancel goes to
                // FileDownloader with the URL, the current time and the open cache file name.
                case GROUP_CANCEL_DOWNLOAD:

                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (cacheService.m_cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = cacheService.m_cache.getState(url);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.m_currentFile);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Both play groups start the tracked position through playTrack and log the event.
                case GROUP_PLAY:
                case GROUP_PLAY_TRACK:

                    playTrack(id);
                    logEvent = true;
                    break;

                // Pause and stop act only when this playlist is the service's and the position is
                // playable. They reset the service's start index and play-on-load first.
                case GROUP_PAUSE_PLAY:

                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(id)) {

                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_STOP_PLAY:

                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(id)) {

                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restarts a track from the beginning. If the service plays it, the service seeks
                // to 0 and the cached progress is reset. If not, only the cached progress is
                // reset, which needs a bound cache service. The list is redrawn when either reset
                // happened.
                case GROUP_RESTART_PLAY: {
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(id)) {

                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(id), 0);
                            }
                            updateUi = true;

                        } else if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getUrl(id), 0);
                            updateUi = true;
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, either directly or through a DELETE intent that also
                // starts the cache service.
                case GROUP_UNCACHE: {

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            if (cacheService == null) {

                                // If the cache service is not already started, this will also start it
                                Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(audioItem.url);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: local broadcasts, the inflated control bar and its click
     * wiring, the list, the activity index, restored state, launch extras, then the playlist,
     * either loaded through the manager or built from resources. Volume, ads, rotation and colours
     * come last. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531075_activity_title);

        // Inflate the music controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated into the stub and hidden if inflation returns nothing. The
        // button lookups that follow depend on it.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the activity class list
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean keepPlaylist;

        // keepPlaylist becomes true when the info dialog was open or a lookup was pending. The
        // saved playlist is then loaded regardless of age so the item still matches.
        if (savedInstanceState != null) {

            keepPlaylist = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = keepPlaylist;
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                keepPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            keepPlaylist = false;
        }

        Intent intent = getIntent();
        boolean startedFromNotification;
        if (intent != null) {
            // -1 means no track was requested. The notification flag only blocks startPlayback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            startedFromNotification = false;
        }

        // Only start playback if the activity started fresh and was not started from the notification
        startPlayback = savedInstanceState == null && !startedFromNotification;

        // If we're already loading or expanding the playlist, just wait for the result
        if (!Audio531075_PlaylistManager.isLoading(this)) {

            // An expandable playlist is loaded from the saved file, and the refresh action is
            // enabled. A fixed playlist is built here from the four resource arrays, using the
            // saved modes, and shown at once.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load any saved playlist regardless of age while track info is involved
                loadPlaylist(!showingTrackInfo && !keepPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // Create a playlist for this activity
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio531075/playlist_0";
                builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;

                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio531075_track_files),
                        res.getStringArray(R.array.Audio531075_track_titles),
                        res.getStringArray(R.array.Audio531075_track_descriptions),
                        res.getStringArray(R.array.Audio531075_track_types)
                );

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }

        } else {

            // A load or expansion is already in flight. Its broadcast will deliver the playlist,
            // so only the flags are set, and only on a fresh start, since saved state already
            // supplies them otherwise.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio531075_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colours until onToolbarSwatchReady supplies a real colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels the running lookup and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // The guard means a cancel after the task has already finished leaves the
                        // dialog state alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * action is kept only when refreshNeeded is set. Remembering refreshItem lets later spinner
     * calls reach it, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show the refresh option if we're expandable
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // If we have a pending track info operation, cancel it
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for the items it fully handles. The shuffle items and unknown ids report false
     * so the superclass also sees them, and repeat items report false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean overridden;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                overridden = true;
                break;

            case R.id.refresh:

                // The list position is saved before expanding so refreshList can restore it when
                // the expanded playlist arrives.
                saveListPosition();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                overridden = true;
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    overridden = true;
                    break;
                }
                overridden = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    overridden = true;
                    break;
                }
                overridden = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    overridden = true;
                    break;
                }
                overridden = false;
                break;

            // Prefers the service's now-playing title, wrapped in listening_to and followed by the
            // URL for streams. Otherwise it falls back to the playlist's current item, and finally
            // to the activity title. For example, a service playing "Tune" from a stream gives
            // "listening to Tune" plus " " and the stream URL.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {

                        // Add on the URL
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }

                // If we still don't have any title, use the activity title
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                overridden = true;
                break;
            }

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                overridden = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                overridden = false;
                break;

            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                overridden = true;
                break;

            default:
                overridden = false;
                break;
        }

        return overridden || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position and playback state even if the process is killed after
     * pausing.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. Each of the artist, album, year, listener and description
     * sections, with its heading and rule, is shown only when its text is non-empty. A missing
     * title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it happens after the new text has been laid
                            // out. Scrolling at once would clamp against the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scroll after layout
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Starts the lookup for trackInfoItem. A live stream is queried with StreamInfoTask
            // unless its URL is the one that last failed, in which case empty metadata is shown at
            // once. An asset is opened as a file descriptor, and anything else is read by
            // FileInfoTask from its URL.
            case DIALOG_GET_TRACK_INFO: {

                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamInfo.isLive()) {

                        // Only get new stream info for this URL if the error we see would be different
                        if (hasNewErrorHtml(item.url)) {

                            trackInfoItem = item;

                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);

                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {

                        trackInfoItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                // Add the folder if there is one
                                String path = item.url;
                                // The playlist can still be loading when the dialog is restored.
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is joined with a slash. For example, folder
                                // "tracks" and URL "a.mp3" open the asset "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                            } catch (IOException e) {
                                e.printStackTrace();

                                // The task never starts, so the pending state is cleared here and
                                // the error toast is posted to close the spinner.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }

                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new MissingTrackRunnable(this));
                }
            }
            break;

        }
    }

    /**
     * Checks the submenu entries that match the current modes. Both modes come from getShuffleMode
     * and getRepeatMode, so saved preferences win.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {

                MenuItem menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {

                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types parked by requestStorageThenSetAs. A grant runs
     * startSetRingtone for the parked track and a denial does nothing. The parked values are
     * cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Unset pending values
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
     * SAVED triggers a reload of a file up to one day old, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio531075_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only records that a retained instance was requested. The superclass still supplies the
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Mark that we're retaining for this instance lifecycle
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the pending lookup item, the last failed stream URL, the menu
     * flags and the status text. The scroll offset is read from the live view only while the
     * dialog is showing, so a closed dialog saves no offset.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info item if there is one
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString(LAST_ERROR_HTML, lastErrorHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Runs each time the screen becomes visible. It reloads the player type, binds to the audio
     * service with the START action and to the cache service, and registers the three local
     * receivers once each. It then redraws the controls, which show no track until the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the current player type - may have just changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service whenever we're visible
        if (!serviceBound && !bindRequested) {

            // The flag goes up before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;

            Intent intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The bind result is stored directly, so a failed bind leaves the flag false and is
            // retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Show the current status
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops cached views and
     * stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist so we don't lose any changes
        if (playlistExpandable && !Audio531075_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (syncTask != null) {

            // Cancelling stops the sync loop between items. The background thread still holds the
            // activity until it returns.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding does not stop a service that was started, so playback continues in the
        // background. A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear out views that are looked up again on start
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The status-bar colour, unless it is -1, becomes the control bar's background. The toolbar
     * colour, -1 included, goes to applyThemeColors, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {

        if (statusBarColor != -1) {

            this.toolbarColor = statusBarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Keys for the saved instance state. The info-dialog keys and the status key are
     * package-visible.
     */
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    static final String STATUS_TEXT = "StatusText";

    /**
     * Key under which lastErrorHtml is saved and restored.
     */
    private static final String LAST_ERROR_HTML = "LastBad7Html";

    /**
     * Used for live streams. Any non-null metadata clears lastErrorHtml, so a later lookup is not
     * skipped by hasNewErrorHtml. Null metadata still shows the dialog with the plain item title.
     */
    class StreamInfoCallback extends TrackInfoCallback {

        StreamInfoCallback(Audio531075 activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public void handleTrackInfo(TrackMetadata metadata) {

            if (metadata != null) {
                activity.lastErrorHtml = null;
            }

            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Hands a task's metadata to the activity, which shows the info dialog.
     */
    static class TrackInfoCallback {
        /**
         * The activity and item are fixed at construction. The task calls back with only the
         * metadata.
         */
        final Audio531075 activity;
        final AudioItem item;

        TrackInfoCallback(Audio531075 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void handleTrackInfo(TrackMetadata metadata) {

            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Closes the progress dialog and says that the asset could not be opened.
     */
    static class AssetErrorRunnable implements Runnable {
        private final Audio531075 activity;
        private final AudioItem item;

        AssetErrorRunnable(Audio531075 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {

            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.showToast(activity.getString(R.string.error_unable_to_open_track, item.title));
        }
    }

    /**
     * Closes the progress dialog and says that there is no track to get info for.
     */
    static class MissingTrackRunnable implements Runnable {
        private final Audio531075 activity;

        MissingTrackRunnable(Audio531075 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.showToast(activity.getString(R.string.error_could_not_get_selected_item));
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces ours, takes the
     * saved modes, is synced with the service and shown. A failed load falls back to expansion. An
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. The service is told about the new list only if it had
                // none or was playing the old one.
                boolean mustNotify = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio531075_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Don't inherit shuffle and repeat mode from saved playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back at once, carrying the modes just
                    // applied.
                    savePlaylist();

                    if (mustNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If we're supposed to be playing but we're paused, start blinking the status
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startTitleBlinker();
                    }
                }

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, without the save, because the expand request already
                // asked the manager to save afterwards.
                boolean mustNotify = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio531075_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Don't inherit shuffle and repeat mode from saved playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (mustNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner never outlives the
                // expansion.
                stopRefreshAnimation();

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // Only ERROR_EXPANDING has an effect. A status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from the audio service broadcasts. Every broadcast is ignored while
     * the service is playing some other playlist, so another screen's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

                // The state name must be an AudioService.PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the new title and the pause button, stops any blink and
                    // zeroes the position.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the bar and blanks the title unless it already reads
                    // no_track, so the last title does not linger.
                    case Stopped:

                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws through refreshPlaybackUi, which also restarts the
                    // one-second position updater.
                    case Playing:

                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:

                        updatePlayPauseButtons(false);

                        startTitleBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                refreshListView();

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position arrives in milliseconds, with 0 when the extra is missing.
                if (seekBar != null) {
                    int timeMillis = intent.getIntExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMillis);
                    setCurrentTimeText(TimeFormatter.format(timeMillis));
                }

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes no_track. While the service is stopped and a title other than
                // no_track is shown, new text is blanked instead, which keeps the Stopped
                // broadcast's blank title.
                message = intent.getStringExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {

                    message = getString(R.string.no_track);

                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    message = "";
                }

                setTrackTitle(message);

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A null message leaves the title
                // alone.
                message = intent.getStringExtra("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with storage and with the player, off the main
     * thread. With a bound audio service it fixes pinning, restarts queued downloads, stops stale
     * playing states and marks the current item's state. Without one it fixes pinning only. The
     * result is whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio531075 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean itemsChanged = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {

                // See what's on external media
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because only file existence is checked here.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued items are restarted below only when the download policy allows it.
                boolean allowDownload = DownloadPolicy.isAllowed();

                if (activity.audioService != null) {

                    // If we're playing the same playlist, grab the current item
                    boolean isInService = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    // When the service plays another playlist, no item of ours is treated as
                    // current, and isInService keeps the current-item branch below from running
                    // either way.
                    if (isInService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {

                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {

                            String itemUrl = audioItem.url;
                            boolean isCurrentItem;

                            if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                                // URLs are compared after normalizeUrl and ignoring case, so two
                                // spellings of one address still mark the item as current.
                                isCurrentItem = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrentItem = false;
                            }

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem item = activity.cacheService.getCacheItem(itemUrl);

                                // If it's pinned, make sure it's really there
                                if (item.pinned) {
                                    if (!(mounted && activity.cachedFileExists(item.path))) {

                                        activity.cacheService.setItemPinned(itemUrl, false);
                                        itemsChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (mounted && activity.cachedFileExists(item.path)) {

                                        activity.cacheService.setItemPinned(itemUrl, true);

                                    } else {

                                        // The file was downloaded but it disappeared
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued items are restarted only if they are cacheable and not
                                // live, since a live stream cannot be saved as a file.
                                if (allowDownload && itemState == CacheItem.CacheState.QUEUED) {

                                    // Start downloading any items that ended up queued
                                    if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                                        activity.cacheService.download(audioItem.url);
                                    }

                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isInService || !isCurrentItem)) {

                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused. Any other service state, such as stopped,
                            // leaves the entry unchanged.
                            if (isInService && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(itemUrl, newState);
                                itemsChanged = true;
                            }
                        }
                    }

                } else {

                    // Without the audio service only the storage checks run, and playback states
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUrl = audioItem.url;

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem item = activity.cacheService.getCacheItem(itemUrl);

                                // If it's pinned, make sure it's really there
                                if (item.pinned) {
                                    if (mounted && activity.cachedFileExists(item.path)) {
                                        // A pinned file that is still present needs no change.
                                        // continue skips the itemsChanged flag below.
                                        continue;
                                    }

                                    activity.cacheService.setItemPinned(itemUrl, false);

                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mounted && activity.cachedFileExists(item.path)) {

                                        activity.cacheService.setItemPinned(itemUrl, true);

                                    } else {

                                        // The file was downloaded but it disappeared
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after an unpin, a pin or a reset to NONE, so every
                                // path that arrives here has changed an entry.
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. The list is redrawn only when something
         * changed, the task was not cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
