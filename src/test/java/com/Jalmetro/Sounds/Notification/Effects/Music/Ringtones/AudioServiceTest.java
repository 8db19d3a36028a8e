/*
 * Robolectric tests that drive AudioService through the activity's list rows, buttons and menu
 * items, or through start intents sent straight to the service, then check the service's queries,
 * the player views and the order of its broadcasts. Each test starts from Host.launch, which
 * creates the activity and the real services. The setup also records every state and error
 * broadcast in heard. Nearly every action is followed by host.pump, which delivers started intents
 * and runs the loopers until nothing is left, so the assertions see the settled result. Time moves
 * only through the main looper's idleFor, and the shadow media player takes its playback position
 * and track end from that clock.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's broadcast actions; STATE_CHANGED and ERROR are appended to it.
     */
    private static final String BROADCAST = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.broadcast.";
    /**
     * Prefix of the extra keys read and written here: STATE, ERROR_MESSAGE, TRACK_INDEX,
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.";

    private Host host;
    private Audio531075 activity;
    /**
     * The same instance Host creates and delivers started intents to, so its state reflects what
     * the activity asked for.
     */
    private AudioService service;
    /* STATE_CHANGED states and ERROR messages, in the order they were broadcast */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void launch() {
        host = Host.launch();
        activity = host.activity;
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // An intent matches only if the filter holds all of the intent's categories, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A broadcast without a STATE extra is taken to be an ERROR, and its message is
                // recorded instead, so heard holds one string per broadcast, in order.
                heard.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void tappingARowPlaysThatTone() {
        // Row 2 is the third tone. Host gives every tone 1000 ms, so the seek bar max is 1000 and
        // the total time reads 0:01.
        tapRow(2);

        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsDriveTheService() {
        // A 90-second track leaves room to idle 3 s and then seek to 65 s before the track ends.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        tapRow(0);
        // Advances the player's position to about 3 s. The resume below must keep that position.
        idleFor(3000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current-time view reads INVISIBLE after half a second.
        idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Integer division, so any position from 3000 to 3999 ms passes.
        assertEquals("a resume keeps the position", 3, service.getCurrentPosition() / 1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Passing true as fromUser makes the listener treat this as a user drag. 65000 ms must
        // reach the service and be shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
        host.pump();
        assertEquals(65_000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));

        // Next moves from index 0 to 1 (Tone B). Prev returns to Tone A, and playback continues.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Stop is reached through the options menu with a fake item. Afterwards the title falls
        // back to the no_track string.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        // The first click gives ONE_TRACK. Track 0 is already playing from the launch.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Only the restart of that same track is heard: Preparing, then Playing, still at index 0.
        endTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // The second click gives ALL_TRACKS. Row 3 is the last of four, so its end wraps to row 0.
        click(R.id.indicator_repeat);
        tapRow(3);
        endTrack();
        assertEquals("ALL_TRACKS wraps to the first", "Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // The third click gives OFF. After the last track ends, the service reports isStarted and
        // the title shows no_track.
        click(R.id.indicator_repeat);
        tapRow(3);
        endTrack();
        assertTrue("OFF stops after the last", service.isStarted());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // Shuffle goes on, and two repeat clicks move from OFF through ONE_TRACK to ALL_TRACKS.
        // Tapping the row placed last in the order makes its end wrap to order.get(0), then
        // order.get(1). For example, order [2, 0, 3, 1] taps row 1, and the ends go to 2, then 0.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(3));
        endTrack();
        assertEquals(order.get(0).intValue(), service.getPlaylist().getCurrentIndex());
        endTrack();
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsWhy() {
        // A file name that cannot be found makes the preparation of row 1 fail.
        service.getPlaylist().getItem(1).url = "missing.wav";
        // Cleared so that only this track's broadcasts are compared.
        heard.clear();

        tapRow(1);

        String message = activity.getString(R.string.error_playing_track, "Tone B");
        // The failure arrives as Stopped, followed by an ERROR whose message is
        // error_playing_track formatted with the title. The title view shows the same text.
        assertEquals(Arrays.asList("Preparing", "Stopped", message), heard);
        assertEquals(message, text(R.id.track_title));
        assertTrue(service.isStarted());
    }

    /* Rules: the queries through the states, and a player error while playing */
    @Test
    public void queriesFollowThePlayerThroughItsStates() {
        // Right after launch, the first tone is playing with the 1000 ms length Host supplies.
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertTrue(service.getCurrentPosition() >= 0);

        // Sent through startService so that Host delivers it with a fresh start id, the way the
        // system would.
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.pump();
        assertTrue(service.isPaused());
        assertFalse(service.isPlaying() || service.isStarted());

        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.pump();
        assertTrue(service.isStarted());
        assertFalse(service.isPaused() || service.isPlaying() || service.hasTrack());
        // With no track, both position and duration report -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());

        // Called directly with no pump, so the service is caught in Preparing. In that state it is
        // neither started nor playing, and duration is still -1. The pump afterwards lets the
        // preparation finish.
        service.onStartCommand(play(2), 0, 99);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertFalse(service.isStarted() || service.isPlaying());
        assertEquals(-1, service.getDuration());
        host.pump();

        // Tracks from now on last 1000 ms and report a player error 400 ms in. Idling 500 ms
        // passes that point, so Playing is followed by Stopped and the error message.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(400, 1, 0);
            return info;
        });
        heard.clear();
        tapRow(3);
        idleFor(500);
        String message = activity.getString(R.string.error_playing_track, "Tone D");
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", message), heard);
        assertTrue(service.isStarted());
    }

    /* Rule: the service's own setRepeatMode reaches the playlist that decides the end of a track */
    @Test
    public void setRepeatModeReachesThePlaylist() {
        // Row 3 is the last row. The mode is set on the service itself, the playlist field is
        // checked, and the track end must then wrap to index 0 and keep playing.
        tapRow(3);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        endTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /*
     * Rules of the hand-over: a PLAY for a playlist the service does not hold asks for it to be
     * loaded and plays the track once onPlaylistLoaded brings that playlist; another one is ignored.
     */
    @Test
    public void aPendingPlaylistIsPlayedWhenItIsLoaded() throws Exception {
        Playlist playlist = service.getPlaylist();
        // Saved under the same file name the load intent names. The service is then stopped and
        // its playlist dropped, so the PLAY below has to wait for a load.
        new Playlist.PlaylistStore(playlist).save(host.app, "Audio531075_playlist.json");
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.pump();
        service.setPlaylist(null);

        Intent loadIntent = Audio531075_PlaylistManager.createLoadIntent(host.app, "Audio531075_playlist.json");
        // The PLAY carries the playlist id and a PendingIntent that the service sends to request
        // the load. The shadow records that PendingIntent as a started service.
        Intent intent = play(2).putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 99);
        // Peeking leaves the load intent queued, so a later pump still delivers it to the manager.
        assertTrue(loadIntent.filterEquals(shadowOf(host.app).peekNextStartedService()));
        assertTrue(service.isStarted());

        // A playlist with a different id is ignored: after the main looper runs, the service is
        // still started and not playing.
        Playlist other = new Playlist(null, host.app);
        other.id = "another";
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStarted());

        // This pump runs the queued load. The loaded playlist has the awaited id, so index 2 (Tone
        // C) plays.
        host.pump();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A playlist that the manager expands from the arrays is handed over the same way
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.pump();
        service.setPlaylist(null);
        // This time no load intent is attached. The refresh menu item starts the loading, and the
        // playlist that comes back with the same id plays index 1.
        service.onStartCommand(play(1).putExtra(EXTRA + "PLAYLIST_ID", playlist.id), 0, 100);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump();
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /**
     * A PLAY start intent for the service, with the track index as an extra. Here it is passed
     * straight to onStartCommand.
     */
    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index);
    }

    /**
     * getView with no view to reuse builds a fresh row bound to that position. Its click then goes
     * through the adapter's handler, and the pump settles the result.
     */
    private void tapRow(int position) {
        ListView list = activity.recyclerView.getListView();
        list.getAdapter().getView(position, null, list).performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Clears heard, then idles exactly the remaining time so the player reaches the end. For
     * example, duration 1000 at position 0 idles 1000 ms.
     */
    private void endTrack() {
        heard.clear();
        idleFor(service.getDuration() - service.getCurrentPosition());
    }

    private void idleFor(long millis) {
        // The shadow player follows the main looper's clock. The pump that follows delivers
        // whatever the elapsed time set off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
