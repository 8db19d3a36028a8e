package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. The owner starts it by posting
 * task and setting running; stop ends the loop.
 */
final class TitleBlinker {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable task;

    /**
     * The owner must set running before posting task, or the first tick does nothing and the loop
     * never starts.
     */
    TitleBlinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Clearing running is enough to end the loop at the next tick, which then posts
                // nothing more.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Drops a tick that is already posted, so the action never runs after stop.
        handler.removeCallbacks(task);
    }
}
