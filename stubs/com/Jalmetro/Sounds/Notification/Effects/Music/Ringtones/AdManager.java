/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void onRestart() {
    }
}
