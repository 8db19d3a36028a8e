/*
 * Tests Playlist traversal, matching, equality and range checks, AudioItem kinds and parcels, the
 * playlist store and expander, and the playlist manager's broadcasts. Some tests run through the
 * launched activity, and others work on playlists built directly. fromArrays gives four asset
 * tracks with a fixed id, so indexes 0 to 3 and id matching are predictable. Activity-level tests
 * reach private members (the playlist field, loadPlaylist, savePlaylist) through
 * ReflectionHelpers. Host.pump runs the manager service so that its broadcasts arrive before the
 * assertions.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix of the manager's intents: send appends action. and filter appends broadcast.
     */
    private static final String MANAGER = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.Audio531075.PlaylistManager.";
    /**
     * Extra carrying a status name, or null, on the manager's broadcasts.
     */
    private static final String EXTRA_STATUS = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";

    @Test
    public void rowsPlayOnTapAndMoveLocallyWhenNotInTheService() {
        Host host = Host.launch();
        Audio531075 activity = host.activity;
        AudioService service = host.service(AudioService.class);
        ListView list = activity.recyclerView.getListView();
        String[] titles = activity.getResources().getStringArray(R.array.Audio531075_track_titles);

        // Tapping row 2 plays it in the service and marks that row as activated in the list.
        row(list, 2).performClick();
        host.pump();
        assertEquals(titles[2], service.getCurrentItem().title);
        assertMarked(list, 2);

        // A playlist built without an id matches no other playlist. From here on, next and prev
        // move only the activity's playlist, and the service keeps row 2 (checked at the end).
        service.setPlaylist(new Playlist.PlaylistBuilder(activity).build());
        final int[] redraws = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // With repeat off, next moves from 2 to 3, the second next stays at 3, and prev returns to
        // 2. Three change notifications are expected over the three clicks.
        click(activity, R.id.next);
        assertMarked(list, 3);
        click(activity, R.id.next);
        assertMarked(list, 3);
        click(activity, R.id.prev);
        assertMarked(list, 2);
        assertEquals(3, redraws[0]);

        // Two repeat clicks from OFF give ALL_TRACKS, so four nexts in shuffle order go once
        // around all four tracks.
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_shuffle);
        List<Integer> order = playlist(activity).shuffleOrder;
        for (int step = 0; step < 4; step++) {
            // The expected row is the successor of the current index in shuffleOrder, wrapping
            // with % 4. For example, order [2, 0, 3, 1] at index 1: position 3, (3 + 1) % 4 = 0,
            // so row 2.
            int expected = order.get((order.indexOf(playlist(activity).getCurrentIndex()) + 1) % 4);
            click(activity, R.id.next);
            assertMarked(list, expected);
        }
        assertEquals(titles[2], service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFollowButtonsMenuAndPreferences() {
        Host host = Host.launch();
        Audio531075 activity = host.activity;
        AudioService service = host.service(AudioService.class);
        // The service holds a playlist with the same id, built from the same arrays, so the
        // activity's mode changes must reach it too.
        Playlist servicePlaylist = fromArrays(activity);
        service.setPlaylist(servicePlaylist);

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist playlist = playlist(activity);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
        // The order must be equal to the service's but held in a separate list instance.
        assertEquals(playlist.shuffleOrder, servicePlaylist.shuffleOrder);
        assertNotSame(playlist.shuffleOrder, servicePlaylist.shuffleOrder);
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        // Toast texts and mode names in the order the repeat button cycles through them, starting
        // from OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < modes.length; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode.name());
        }

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu items set the modes directly instead of cycling them.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // The activity is torn down and launched again. The new one must come back with ONE_TRACK
        // and SHUFFLE and check the matching menu items when the menu is prepared.
        host.controller.pause().stop().destroy();
        host = Host.launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(host.activity).repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(host.activity).shuffleMode);
        menu = shadowOf(host.activity).getOptionsMenu();
        host.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        Host host = Host.launch();
        Audio531075 activity = host.activity;
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The substring drops MANAGER and the 10 characters of broadcast., leaving the
                // event name. The status extra and the stored status follow, e.g. PLAYLIST_LOADED
                // null FRESH.
                events.add(intent.getAction().substring(MANAGER.length() + 10) + " " + intent.getStringExtra(EXTRA_STATUS)
                        + " " + Audio531075_PlaylistManager.readStatus(host.app));
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
        String[] titles = activity.getResources().getStringArray(R.array.Audio531075_track_titles);

        // No file: NOT_FOUND, on which the activity expands the arrays; the manager saves them
        load(host, 86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND NOT_FOUND, PLAYLIST_EXPANDED null SAVED, PLAYLIST_SAVED null SAVED]",
                events.toString());
        // The expanded playlist holds the array titles in resource order.
        assertEquals(Arrays.asList(titles), titles(Audio531075_PlaylistManager.getCurrentPlaylist()));

        // Marks row 2 as current, saves it, then clears the manager's playlist so the next load
        // has to read the file.
        row(activity.recyclerView.getListView(), 2).performClick();
        ReflectionHelpers.callInstanceMethod(activity, "savePlaylist");
        host.pump();
        Audio531075_PlaylistManager.setCurrentPlaylist(null);
        events.clear();
        load(host, 86400000L);
        // With a one-day maximum age, the file just written counts as FRESH and restores index 2.
        assertEquals("PLAYLIST_LOADED null FRESH", events.get(0));
        Playlist loaded = Audio531075_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(titles), titles(loaded));
        assertEquals(2, loaded.getCurrentIndex());

        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so it is reported STALE.
        Thread.sleep(5);
        events.clear();
        load(host, 1L);
        assertEquals("PLAYLIST_NOT_LOADED STALE STALE", events.get(0));

        Audio531075_PlaylistManager.setCurrentPlaylist(null);
        events.clear();
        // EXPAND with no current playlist ends in an ERROR broadcast with ERROR_EXPANDING.
        send(host, "EXPAND");
        assertEquals("[ERROR ERROR_EXPANDING ERROR_EXPANDING]", events.toString());

        events.clear();
        // The load is queued without a pump, so it and the CANCEL are delivered in the same pump.
        // The result must be CANCELLED_LOADING, with isLoading false afterwards.
        ReflectionHelpers.callInstanceMethod(activity, "loadPlaylist", ClassParameter.from(long.class, 0L));
        send(host, "CANCEL");
        assertEquals("[ERROR CANCELLED_LOADING CANCELLED_LOADING]", events.toString());
        assertFalse(Audio531075_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = fromArrays(null);
        // With repeat OFF, previous from the first track and a track end at the last one both
        // return false and leave the index unchanged.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());

        // With ONE_TRACK, a track end replays index 3, while a MANUAL advance moves on and wraps
        // to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to 3.
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 3, 1], index 3 advances to 1, and 1 wraps around to 2. With OFF,
        // previous from 2, the first in the order, returns false.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Modes set after building leave an order for other tracks: a fitting one is made
        playlist.shuffleOrder = new ArrayList<>();
        // With SHUFFLE on and an empty order, advance must first build an order of all four
        // indexes.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.shuffleOrder.size());

        // A single track with ALL_TRACKS wraps onto itself. An empty playlist returns false in
        // both directions, even with ALL_TRACKS.
        Playlist one = fromArrays(null);
        one.items = one.items.subList(0, 1);
        one.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
        Playlist empty = new Playlist.PlaylistBuilder(null).build();
        empty.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void matchesAndEqualsCompareIdsAndTracks() {
        Playlist a = fromArrays(null);
        Playlist b = fromArrays(null);
        Playlist unnamed = new Playlist.PlaylistBuilder(null).build();
        // matches compares ids: a and b share one, the unnamed playlist matches neither way, and
        // null never matches. Playlist.equals also compares tracks, so one changed title breaks
        // it, and null equals only null.
        assertTrue(a.matches(b));
        assertFalse(a.matches(unnamed));
        assertFalse(unnamed.matches(a));
        assertFalse(a.matches(null));
        assertTrue(Playlist.equals(a, b));
        assertTrue(Playlist.equals(null, null));
        assertFalse(Playlist.equals(a, null));
        assertFalse(Playlist.equals(null, a));
        b.items.get(1).title = "Other";
        assertFalse(Playlist.equals(a, b));
    }

    @Test
    public void outOfRangeIndexesGiveNothing() {
        Playlist playlist = fromArrays(null);
        // -1 and 4 fall just outside 0 to 3. Both give null items and URLs and cannot be played,
        // while 3 can.
        for (int i : new int[]{-1, 4}) {
            assertNull(playlist.getItem(i));
            assertNull(playlist.getUrl(i));
            assertFalse(playlist.canPlayAt(i));
        }
        assertTrue(playlist.canPlayAt(3));
        playlist.setCurrentIndex(-1);
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void audioItemKindsSurviveParcelsAndUrlsNormalize() {
        AudioItem asset = new AudioItem("a.wav", "A", "", "asset");
        AudioItem remote = new AudioItem("http://host/b.mp3", "B", "", "url");
        AudioItem live = new AudioItem("http://host:8000/", "C", "", "live");
        // The kind string decides the flags. An asset is neither a stream nor cacheable. A url
        // item is a cacheable stream. A live item is a stream, is not cacheable, and reports live
        // through streamInfo.
        assertTrue(asset.isAsset() && !asset.isStream() && !asset.isCacheable() && !asset.streamInfo.isLive());
        assertTrue(!remote.isAsset() && remote.isStream() && remote.isCacheable() && !remote.streamInfo.isLive());
        assertTrue(!live.isAsset() && live.isStream() && !live.isCacheable() && live.streamInfo.isLive());
        assertNull(AudioItem.empty().url);

        live.artist = "Artist";
        // Writes to the parcel, rewinds to position 0, and reads back. The copy must be equal,
        // keep its live flag, and count as the same track.
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(live, copy);
        assertTrue(copy.streamInfo.isLive());
        assertTrue(AudioItem.isSameTrack(live, copy));
        assertFalse(AudioItem.isSameTrack(live, remote));

        // Surrounding spaces and trailing slashes are removed, and null becomes an empty string.
        assertEquals("http://host:8000", AudioItem.normalizeUrl(" http://host:8000// "));
        assertEquals("", AudioItem.normalizeUrl(null));
    }

    @Test
    public void storeKeepsEverythingAndFailsOnMissingOrBrokenFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = fromArrays(null);
        playlist.name = "Tones";
        playlist.folder = "f";
        playlist.items.get(1).year = "1999";
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before saving, so the stored timestamp must fall between this value and the time
        // of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).save(context, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "p.json");
        assertEquals(Playlist.PlaylistStore.StoreState.DONE, store.state);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        // A playlist rebuilt from the loaded store keeps the tracks, name, folder, shuffle order,
        // current index and both modes.
        Playlist loaded = new Playlist(store, context);
        assertTrue(Playlist.equals(playlist, loaded));
        assertEquals("Tones f", loaded.name + " " + loaded.folder);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        try {
            new Playlist.PlaylistStore().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A JSON object cut off after its first key. Loading it throws an IOException and leaves
        // the store FAILED.
        context.openFileOutput("broken.json", 0).write("{\"id\":".getBytes());
        store = new Playlist.PlaylistStore();
        try {
            store.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistStore.StoreState.FAILED, store.state);
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // A cancelled expander builds null even when it has a valid track.
        expander.cancel();
        String[] track = {"http://host/a.mp3"};
        assertNull(expander.setTracks(track, track, track, new String[]{"url"}).build());
    }

    private static Playlist fromArrays(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio531075/playlist_0";
        String[] names = {"a", "b", "c", "d"};
        // The same four names fill the first three arrays and every kind is asset. The fixed id
        // lets two separately built playlists match.
        return builder.setTracks(names, names, names, new String[]{"asset", "asset", "asset", "asset"}).build();
    }

    private static Playlist playlist(Audio531075 activity) {
        // Reads the activity's private playlist field.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertMarked(ListView list, int position) {
        // Exactly one row, the given position, must be activated. Each row is built fresh from the
        // adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals("row " + i, i == position, row(list, i).isActivated());
        }
    }

    private static void click(Audio531075 activity, int id) {
        // No pump: the activity updates its own playlist and views right away.
        activity.findViewById(id).performClick();
    }

    private static void load(Host host, long maxAge) {
        // The maximum age decides whether a saved file counts as FRESH or STALE. The pump runs the
        // manager and delivers its broadcasts.
        ReflectionHelpers.callInstanceMethod(host.activity, "loadPlaylist", ClassParameter.from(long.class, maxAge));
        host.pump();
    }

    private static void send(Host host, String action) {
        // Starts the manager with one of its actions, such as EXPAND or CANCEL, and settles the
        // result.
        host.app.startService(new Intent(MANAGER + "action." + action, null, host.app, Audio531075_PlaylistManager.class));
        host.pump();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // Added so the manager's broadcasts still match if they carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
