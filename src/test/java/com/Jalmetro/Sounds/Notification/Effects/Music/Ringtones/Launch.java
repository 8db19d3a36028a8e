/*
 * Prints what the launched screen shows and saves a picture of it. Host.launch brings the activity
 * up with its services. The toolbar title, each row's title, the current track line and the
 * visible controls then go to standard output, and the window is drawn into target/screenshot.png.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=Launch` launches the app with Robolectric as its host, prints what
 * the screen shows and writes target/screenshot.png. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Audio531075 activity = Host.launch().activity;

        System.out.println("Toolbar: " + activity.getActionBar().getTitle());
        ListView list = activity.recyclerView.getListView();
        // Each row is built fresh from the adapter for its position and numbered from 1 in the
        // output.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.track_title_text)).getText());
        }
        System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        // Only controls whose visibility is VISIBLE are listed, by resource entry name. GONE and
        // INVISIBLE ones are left out.
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        StringBuilder shown = new StringBuilder("Controls shown:");
        for (int id : controls) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(shown);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out to during setup. NATIVE graphics
        // mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static CharSequence text(Audio531075 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
