/*
 * Each test starts a loopback HTTP server on a free port whose reply depends on the path prefix:
 * /error gives 500 with no body, /page gives HTML, /slow stalls after its first 10000 bytes until
 * released, and any other path gives the 40000-byte body as audio. Tests launch the app through
 * Host, drive downloads and cache changes through the activity's context menu or the service's own
 * methods, then pump and check states, files, broadcasts and saved maps. Published maps are
 * static, so setUp and tearDown both clear the three file names the tests use, keeping one test's
 * maps out of the next.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the app joins it: the activity binds AudioCacheService, which runs the
 * loader, saver, updater and downloader; a loopback HTTP server plays the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_CACHE_FILE = "Audio531075_cache.dat";
    private static final String OTHER_CACHE_FILE = "Other_cache.dat";
    /**
     * Prefix of FileDownloader's local broadcast actions; the download test appends PROGRESS to
     * it.
     */
    private static final String DOWNLOADER = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.";
    /**
     * Group ids of the activity's context menu; select sets one as the item's group to pick the
     * action.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_UNCACHE = 19;

    /**
     * Every byte is 7 after setUp, and downloaded files are compared to this array byte for byte.
     */
    private final byte[] body = new byte[40000];
    /**
     * The server's handler runs on its own thread, so the list it appends to is synchronized.
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<>());
    /**
     * slowStarted opens once /slow has sent its first part; slowRelease holds back the rest until
     * the test or tearDown opens it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dropPublishedMaps();
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The Accept header is recorded for every request, including error ones, so a test can
            // count requests as well as check the header.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.startsWith("/error")) {
                // A length of -1 sends the 500 status with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                // /page is served as HTML even when the name ends in .wav; the download-end test
                // expects such a fetch to end in ERROR.
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
                // The full length is declared even for /slow, so the client keeps waiting for the
                // bytes held back.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                int first = path.startsWith("/slow") ? 10000 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (first < body.length) {
                    slowStarted.countDown();
                    // Blocks the server thread until released; tearDown opens the latch, so a test
                    // that never does still lets the handler finish.
                    await(slowRelease);
                    out.write(body, first, body.length - first);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Released before stopping so a handler blocked in /slow can complete instead of holding
        // the server.
        slowRelease.countDown();
        server.stop(0);
        dropPublishedMaps();
    }

    /** Published maps are static and outlive a test's application. */
    private static void dropPublishedMaps() {
        for (String name : new String[] {CACHE_FILE, OLD_CACHE_FILE, OTHER_CACHE_FILE}) {
            AudioCacheService.putCache(name, null);
        }
    }

    @Test
    public void startOpensSharedCacheMergesOldOneAndSyncsPins() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        String[] tracks = app.getResources().getStringArray(R.array.Audio531075_track_files);
        File kept = new File(app.getCacheDir(), "kept.wav");
        assertTrue(kept.createNewFile());
        // Capacity 10 and no delete callback; the second argument receives evictions, as the map
        // test shows.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        // gone.wav is never created, while kept.wav below exists, so the two tracks differ in
        // whether their file is on disk.
        shared.setPath(tracks[0], new File(app.getCacheDir(), "gone.wav").getPath());
        shared.setDownloaded(tracks[0], true);
        AudioCacheSaver.write(app, CACHE_FILE, shared);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(tracks[1], kept.getPath());
        old.setStatus(tracks[1], CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, OLD_CACHE_FILE, old);

        Host host = Host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The activity opened the shared file name, not the older per-activity one.
        assertEquals(CACHE_FILE, cache.m_currentFile);
        assertTrue(cache.hasItem(tracks[0]) && cache.hasItem(tracks[1]));
        // After the old map's entries are merged into the shared one, its file is removed and
        // recorded as not found.
        assertFalse(app.getFileStreamPath(OLD_CACHE_FILE).exists());
        assertTrue(AudioCacheService.wasNotFound(app, OLD_CACHE_FILE));

        // The next start's CacheSyncTask sees the loaded entries
        host.controller.stop();
        host.controller.start();
        host.pump();
        assertFalse(cache.getCacheItem(tracks[0]).pinned);
        assertTrue(cache.getCacheItem(tracks[1]).pinned);
    }

    @Test
    public void downloadAndPlayFetchesTrackThenSavesCache() throws IOException {
        Host host = Host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = base + "/tone.wav";
        int index = addTrack(host, url);
        List<String> states = new ArrayList<>();
        // Status broadcasts for other keys are ignored, so states holds only this track's
        // sequence.
        receive(host, AudioCacheService.STATUS_CHANGE_ACTION, intent -> {
            if (url.equals(intent.getStringExtra(AudioCacheService.FILE_EXTRA))) {
                states.add(intent.getStringExtra(AudioCacheService.STATUS_EXTRA));
            }
        });
        NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> shownProgress = new ArrayList<>();
        // On each PROGRESS broadcast the current progress of the download notification is sampled,
        // so the last sample shows where the bar ended.
        receive(host, DOWNLOADER + "PROGRESS", intent -> shownProgress.add(shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS)));
        List<Intent> downloaded = record(host, AudioCacheService.DOWNLOADED_ACTION);

        select(host, GROUP_DOWNLOAD_AND_PLAY, index);
        host.pump();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // One request was made, and it asked for audio.
        assertEquals(Collections.singletonList("audio/*"), acceptHeaders);
        // The bar ended at 40000, the full body length.
        assertEquals(body.length, (int) shownProgress.get(shownProgress.size() - 1));
        String path = cache.getItemPath(url);
        assertEquals(path, downloaded.get(0).getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        assertTrue(path.startsWith(cache.getCacheDirectory() + "/"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The autoplay intent played the downloaded track
        assertEquals(url, host.service(AudioService.class).getCurrentItem().url);
        // The last download's end saved the map
        AudioCacheMap saved = AudioCacheLoader.read(host.app, CACHE_FILE);
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));
        // Once no download is left the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteThenSaveAndLoadBringEntriesBackFromFile() {
        Host host = Host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // No old cache file: the merge marks it not found
        assertTrue(AudioCacheService.wasNotFound(host.app, OLD_CACHE_FILE));
        String url = base + "/tone.wav";
        int index = addTrack(host, url);
        select(host, GROUP_DOWNLOAD, index);
        host.pump();
        String path = cache.getItemPath(url);
        assertTrue(new File(path).exists());
        List<Intent> deleted = record(host, AudioCacheService.DELETED_ACTION);

        // Uncaching removes the file, keeps the entry as READY, and reports the old path in
        // DELETED.
        select(host, GROUP_UNCACHE, index);
        host.pump();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheState.READY, cache.getCacheItem(url).state);
        assertEquals(path, deleted.get(0).getStringExtra(AudioCacheService.TO_PATH_EXTRA));

        // 500 is saved to the file; 9 is set only in memory afterwards, so reading 500 back after
        // the load proves the values came from the file.
        cache.setItemProgress(url, 500);
        List<Intent> saved = record(host, AudioCacheService.SAVED_ACTION);
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        host.pump();
        assertEquals(CACHE_FILE, saved.get(0).getStringExtra(AudioCacheService.FILENAME_EXTRA));
        cache.setItemProgress(url, 9);
        AudioCacheMap before = cache.m_cache;
        host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));
        host.pump();
        // Loading replaces the map object instead of updating the old one.
        assertTrue(cache.m_cache != before);
        CacheItem item = cache.getCacheItem(url);
        assertEquals(500, item.progress);
        assertEquals(path, item.path);
        assertEquals(CacheState.READY, item.state);
        assertFalse(item.pinned);
    }

    @Test
    public void downloadForAnotherMapIsRecordedInItsFileByUpdater() throws IOException {
        Host host = Host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = base + "/tone.wav";
        List<Intent> updated = record(host, "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
        // The download is only queued here; it runs at pump, after the current map has changed.
        select(host, GROUP_DOWNLOAD, addTrack(host, url));
        String path = cache.getItemPath(url);
        // The current map changed while the download ran
        AudioCacheService.putCache(OTHER_CACHE_FILE, new AudioCacheMap(10, null));
        cache.openCache(OTHER_CACHE_FILE, false);
        host.pump();

        // The download's result went to the map it began under, saved in that map's file, while
        // the current map never gains the key.
        AudioCacheMap first = AudioCacheLoader.read(host.app, CACHE_FILE);
        assertTrue(first.isCached(url));
        assertEquals(CacheState.DOWNLOADED, first.getState(url));
        assertEquals(path, first.getPath(url));
        assertFalse(cache.hasItem(url));
        assertEquals(url, updated.get(0).getStringExtra(AudioCacheService.KEY_EXTRA));
    }

    @Test
    public void mapDropsEldestPastCapacityMergesKeepingEntriesAndReportsStatuses() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<String> deletes = new ArrayList<>();
        // Capacity 2; evictions are recorded as key, path and whether the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deletes.add(key + " " + path + " " + success));
        List<String> statuses = new ArrayList<>();
        map.statusListener = (key, state) -> statuses.add(key + " " + state);
        File first = new File(dir, "a.wav");
        assertTrue(first.createNewFile());
        map.setPath("a", first.getPath());
        map.setStatus("b", CacheState.QUEUED);
        // Both setStatus and setProgressAndStatus report to statusListener, once per call.
        map.setProgressAndStatus("b", 5, CacheState.PLAYING);
        assertEquals(Arrays.asList("b QUEUED", "b PLAYING"), statuses);
        assertTrue(deletes.isEmpty());
        // A third key passes capacity 2, so the eldest key a is dropped and its file deleted,
        // while b stays.
        map.setStatus("c", CacheState.READY);
        assertEquals(Collections.singletonList("a " + first.getPath() + " true"), deletes);
        assertFalse(first.exists() || map.hasItem("a"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("b", CacheState.ERROR);
        // Where both maps hold b, the receiving map's ERROR survives; c, held only by the merged
        // map, is added.
        other.merge(map);
        assertEquals(CacheState.ERROR, other.getState("b"));
        assertEquals(CacheState.READY, other.getState("c"));
    }

    @Test
    public void everyDownloadEndClearsPendingAndActiveCount() throws Exception {
        Host host = Host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);

        String tone = base + "/tone.wav";
        // The first request queues the download and leaves the track pending until the pump.
        assertTrue(cache.download(tone));
        assertTrue(cache.isPending(tone));
        // A repeated request while in flight counts once
        assertTrue(cache.download(tone));
        // The duplicate request did not raise the count of active downloads past one.
        assertEquals(1, (int) ReflectionHelpers.getField(cache, "mActiveDownloads"));
        host.pump();
        assertSettled(cache, tone, CacheState.DOWNLOADED);
        // A track already on disk starts no download and leaves nothing active
        assertTrue(cache.download(tone));
        assertSettled(cache, tone, CacheState.READY);

        // An HTML reply and an HTTP 500 both end in ERROR, with no file left at the item's path.
        for (String name : new String[] {"/page.wav", "/error.wav"}) {
            String url = base + name;
            cache.download(url);
            host.pump();
            assertSettled(cache, url, CacheState.ERROR);
            assertFalse(new File(cache.getItemPath(url)).exists());
        }

        String slow = base + "/slow.wav";
        int index = addTrack(host, slow);
        cache.download(slow);
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader gets the queued start intent directly, start id 1000, and the test then
        // waits until /slow has sent its first part.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1000);
        await(slowStarted);
        // Cancelling from the menu queues another start intent for the downloader, delivered next
        // as start id 1001 while the transfer is still blocked.
        select(host, GROUP_CANCEL_DOWNLOAD, index);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1001);
        // The rest of the body is released only after the cancel has been handled.
        slowRelease.countDown();
        host.pump();
        assertSettled(cache, slow, CacheState.CANCELLED);
        // A cancelled download leaves neither the final file nor its temp file.
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(new File(cache.getItemTempPath(slow)).exists());
    }

    /**
     * A settled download has its final state, is no longer pending, leaves no active downloads,
     * and the service has left the foreground.
     */
    private static void assertSettled(AudioCacheService cache, String url, CacheState state) {
        assertEquals(state, cache.getCacheItem(url).state);
        assertFalse(cache.isPending(url));
        assertEquals(0, (int) ReflectionHelpers.getField(cache, "mActiveDownloads"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Appends a remote file track to the activity's playlist and returns its position. */
    private static int addTrack(Host host, String url) {
        Playlist playlist = ReflectionHelpers.getField(host.activity, "playlist");
        // The title passed is the url's last path segment, tone.wav for base + "/tone.wav".
        playlist.items.add(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), "", "url"));
        // The item was appended last, so its position is the size minus one.
        return playlist.size() - 1;
    }

    private static void select(Host host, int group, int position) {
        // The item's id is the track position and its group picks the action before it goes to the
        // activity's context menu handler.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
    }

    private interface Receiver {
        void onReceive(Intent intent);
    }

    private static void receive(Host host, String action, Receiver receiver) {
        IntentFilter filter = new IntentFilter(action);
        // An intent's categories must all appear in the filter, so DEFAULT is added to match
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(intent);
            }
        }, filter);
    }

    private static List<Intent> record(Host host, String action) {
        List<Intent> intents = new ArrayList<>();
        receive(host, action, intents::add);
        return intents;
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 10 seconds; a timeout fails the test, and an interrupt is rethrown
            // unchecked.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
