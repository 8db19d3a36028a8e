/*
 * Drives the app's activity under Robolectric to check setting a track as ringtone, notification
 * or alarm sound, sharing, and the track-info dialog, each reached from a row's long-press menu or
 * the options menu. setUp launches the host, collects every matching local broadcast from the set
 * service into broadcasts, mounts external storage, reports a GSM phone and leaves write-settings
 * in its default mode. Each test grants or denies permissions through the application shadow,
 * opens menus with longPress, picks entries with choose, and answers dialogs and the storage
 * prompt. Every one of those helpers calls host.pump() before returning, so the assertions that
 * follow see what the action led to. Live-stream tests serve a status page from a loopback
 * HttpServer, which tearDown stops.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Set as ringtone / notification / alarm sound, share and track info, as the context and options
 * menus reach them. The host answers for permissions, write-settings, storage and telephony.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndInfoTest {

    /**
     * Prefix of the set service's broadcast actions, completed by "RINGTONE_SET" or "ERROR"; SET +
     * "ERROR" is the action the failure cases expect.
     */
    private static final String SET = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    private Audio531075 activity;
    /**
     * Filled by the receiver registered in setUp, in delivery order; tests compare it to an exact
     * list, so an extra or repeated broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Null unless startServer ran; a test that stops the server itself sets this back to null so
     * tearDown does not stop it again.
     */
    private HttpServer server;
    /**
     * Paths the loopback server was asked for, so a test can check which status page track info
     * requested.
     */
    private final List<String> served = new ArrayList<>();

    @Before
    public void setUp() {
        host = Host.launch();
        activity = host.activity;
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        // IntentFilter.match requires every category of an intent to be in the filter, so adding
        // DEFAULT also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The ringtone entry is offered only with telephony, so every test starts with a GSM
        // phone; setAsShowsWhyItCannotOrBroadcastsTheError switches it off.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // As after installation: write-settings follows the WRITE_SETTINGS grant
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneGoesThroughWriteSettingsAndTheStoragePrompt() throws Exception {
        // With both denied, the flow is: the activity's dialog, then the system write-settings
        // screen for a result, then the storage prompt, then the copy.
        deny(Manifest.permission.WRITE_SETTINGS, STORAGE);

        // Row 0 with telephony yields five entries in this order; choose returns the titles it saw
        // before clicking.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), choose(longPress(0), "Set as ringtone"));
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        grant(Manifest.permission.WRITE_SETTINGS);
        // The result is delivered for the same intent the activity started, so it comes back with
        // that request's code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStoragePrompt(true);

        assertSet(Environment.DIRECTORY_RINGTONES, "tone_a.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Settings.System.RINGTONE);
        // Exactly one RINGTONE_SET and no ERROR.
        assertEquals(Arrays.asList(SET + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void setAsAlarmAfterTheStorageRationale() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS);
        deny(STORAGE);
        // With a rationale due, the activity shows its own explanation dialog before it asks for
        // storage.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        choose(longPress(2), "Set as alarm sound");
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        answerStoragePrompt(true);

        assertSet(Environment.DIRECTORY_ALARMS, "tone_c.wav", MediaStore.Audio.AudioColumns.IS_ALARM,
                Settings.System.ALARM_ALERT);
    }

    @Test
    public void setAsShowsWhyItCannotOrBroadcastsTheError() {
        grant(Manifest.permission.WRITE_SETTINGS, STORAGE);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(longPress(1), "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Storage is remounted so the later cases fail only for their own reasons.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // items() is the live playlist, so replacing row 1 with a "live" item changes what the
        // menu action acts on.
        items().set(1, new AudioItem("http://localhost/live", "Live", "", "live"));
        choose(longPress(1), "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // The ringtone item is offered only with telephony, and refused if it went away meanwhile
        ListView menu = longPress(0);
        // The phone type changes after the menu is built, so the entry is still there but the
        // choice must be refused.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, "Set as ringtone");
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A null title clicks nothing, so this only reads the titles of a fresh menu.
        assertFalse(choose(longPress(0), null).contains("Set as ringtone"));

        // The playlist shrank while the menu was open: the index is out of range
        menu = longPress(3);
        // The menu was built for row 3 before the row was removed, so the chosen index no longer
        // exists; no broadcast may follow.
        items().remove(3);
        choose(menu, "Set as notification sound");
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());

        // No asset of this name exists, so the copy fails and the service broadcasts ERROR.
        items().set(2, new AudioItem("missing.wav", "Missing", "", "asset"));
        choose(longPress(2), "Set as notification sound");
        assertEquals(Arrays.asList(SET + "ERROR"), broadcasts);
    }

    @Test
    public void aDeniedPermissionClearsThePendingRequest() {
        deny(Manifest.permission.WRITE_SETTINGS, STORAGE);
        choose(longPress(0), "Set as notification sound");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the settings screen must not go on to the storage prompt.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        grant(Manifest.permission.WRITE_SETTINGS);
        choose(longPress(0), "Set as notification sound");
        // A refused storage prompt ends the request without a broadcast.
        answerStoragePrompt(false);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(longPress(0), "Set as notification sound");
        // The negative button on the rationale dialog ends that request too.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);

        // A late return from the settings screen, everything granted, has nothing left to resume
        grant(STORAGE);
        // The settings intent from the first request comes back only now, with everything granted;
        // pumping afterwards gives any posted broadcast the chance to arrive.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void shareSendsWhatIsPlayingThenTheChosenTrack() {
        // The options-menu share names the playing track, Tone A here; the long-press share then
        // names row 2.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", sharedText());

        choose(longPress(2), "Share");
        assertEquals("Listening to Tone C", sharedText());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        choose(longPress(1), "Track info");
        // The dialog shown just before the info dialog is the progress dialog, so the info was
        // loaded behind it.
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", text(info, R.id.title_text));
        // The description is taken from the string array at the row's index, 1 here.
        assertEquals(activity.getResources().getStringArray(R.array.Audio531075_track_descriptions)[1],
                text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAUrlTrackReadsItsTags() throws Exception {
        String url = "http://localhost/song.mp3";
        // Robolectric's metadata retriever returns this title for this data source, standing for
        // the file's tags.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        items().set(1, new AudioItem(url, "Remote", "", "url"));
        choose(longPress(1), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        // The title text is the item's name, a blank line, then the tag title.
        assertEquals("Remote" + System.lineSeparator() + System.lineSeparator() + "Tagged Song",
                text(info, R.id.title_text));
        // The status block is hidden for tracks that are not live streams.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsServer() throws Exception {
        // In this page 5, 9, 100, 4 and 128 come back below as listeners, peak, max, unique and
        // bitrate; the title keeps its comma, so everything after the sixth field is read as one
        // title.
        String url = startServer("<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>") + "/stream";
        items().set(0, new AudioItem(url, "Live", "", "live"));

        choose(longPress(0), "Track info");

        // Track info asks the stream's host for /7.html, not the stream path itself.
        assertEquals(Arrays.asList("/7.html"), served);
        Dialog info = ShadowDialog.getLatestDialog();
        String newline = System.lineSeparator();
        assertEquals("Live" + newline + newline + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals("Server is online" + newline + "Listeners: 5 (4 unique)" + newline + "Peak listeners: 9"
                + newline + "Max listeners: 100" + newline + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFailuresAreReported() throws Exception {
        // Starting and then stopping the server gives a loopback port that refuses the connection.
        String url = startServer("") + "/stream";
        server.stop(0);
        server = null;
        items().set(0, new AudioItem(url, "Live", "", "live"));
        choose(longPress(0), "Track info");
        // The activity records the URL of the stream it failed to reach in lastErrorHtml.
        assertEquals(url, activity.lastErrorHtml);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live", text(info, R.id.title_text));
        // On failure only the name is shown and the status block stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        items().set(1, new AudioItem("missing.wav", "Missing", "", "asset"));
        choose(longPress(1), "Track info");
        assertEquals("Unable to open Missing", ShadowToast.getTextOfLatestToast());
        // No progress dialog is left under id 3 once an asset cannot be opened.
        assertNull(shadowOf(activity).getDialogById(3));

        // The progress dialog without a stashed item (DIALOG_GET_TRACK_INFO)
        activity.showDialog(3);
        host.pump();
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private List<AudioItem> items() {
        // The service's own list, not a copy, so set and remove in tests change what the menus
        // later act on.
        return host.service(AudioService.class).getPlaylist().items;
    }

    /** Long-presses a track row; returns the list of the context menu dialog that opens. */
    private ListView longPress(int row) {
        // getChildAt counts the rows on screen, so the row number matches the playlist position
        // only while the list starts at position 0.
        activity.recyclerView.getListView().getChildAt(row).performLongClick();
        // The context menu is the newest dialog; its list holds MenuItem objects, which choose
        // reads.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Returns the menu's titles after choosing the one given (none when null). */
    private List<String> choose(ListView menu, String title) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        // Titles never hold null, so a null title gives -1 and nothing is clicked.
        int i = titles.indexOf(title);
        if (i >= 0) {
            // Clicks with the item's view and id, as a tap on that entry would.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
        }
        // Pumps even when nothing was clicked, so a plain read still lets earlier work finish.
        host.pump();
        return titles;
    }

    private void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    /** The system's storage prompt is up; the user answers it. */
    private void answerStoragePrompt(boolean allow) {
        // Fails unless the activity asked for storage alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        if (allow) {
            // Granting before the callback keeps the activity's own permission checks in line with
            // the answer it receives.
            grant(STORAGE);
        }
        // The result array holds one entry matching the single requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.pump();
    }

    /** The setting names a MediaStore row in the folder, flagged, holding the tone's bytes. */
    private void assertSet(String directory, String name, String flag, String setting) throws Exception {
        // The system setting holds the content URI of the chosen MediaStore row as a string.
        Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), setting));
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // For example, DIRECTORY_RINGTONES is "Ringtones", so the row must sit under
            // Ringtones.
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(directory));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
        }
        // The name is both the row's display name and the asset file name, so the stored bytes are
        // compared with the asset.
        try (InputStream asset = activity.getAssets().open(name);
             InputStream copy = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    private String sharedText() {
        // Taking the next started activity consumes it, so each call reads the intent of its own
        // share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Serves body at /7.html on loopback; returns "http://127.0.0.1:port". */
    private String startServer(String body) throws Exception {
        // Port 0 lets the system pick a free port; getAddress() reports the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; HttpServer answers 404 for any path with no context.
        server.createContext("/7.html", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent must equal the bytes written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void grant(String... permissions) {
        // Permission checks in the app go through context.checkPermission, which answers from
        // these shadow settings.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void deny(String... permissions) {
        shadowOf(activity.getApplication()).denyPermissions(permissions);
    }
}
