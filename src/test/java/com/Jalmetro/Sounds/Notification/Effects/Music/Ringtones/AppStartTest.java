/*
 * Launches the app through Host and checks its first screen under Robolectric: the action bar
 * title, one list row per entry of the track titles array with each row's title in order, the
 * first track shown as the current one with its times and the pause control visible, and an
 * options menu that holds share but no refresh.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startListsTheTonesAndPlaysTheFirst() {
        Audio531075 activity = Host.launch().activity;

        assertEquals(activity.getString(R.string.Audio531075_activity_title), activity.getActionBar().getTitle());

        String[] titles = activity.getResources().getStringArray(R.array.Audio531075_track_titles);
        ListView list = activity.recyclerView.getListView();
        // The adapter must hold exactly one row per title, so a missing or extra track fails here
        // before the per-row checks.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // A null convertView makes the adapter inflate a fresh row, so each title is read from
            // a newly bound view rather than a recycled one.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.track_title_text)).getText().toString());
        }

        // A fresh start (not from the notification) plays the first track once the service connects
        assertEquals(titles[0], text(activity, R.id.track_title));
        // Times are read as the text views show them, so these checks cover the m:ss formatting as
        // well as the values.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:01", text(activity, R.id.time_total));
        // Play hidden and pause shown is how the screen marks a track as playing.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // The shadow returns the menu the activity built in its options-menu callbacks.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
    }

    private static String text(Audio531075 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
