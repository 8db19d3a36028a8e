package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class ActivityTitles {

    /**
     * The title of the activity at this index of activity_000_classes, from its string
     * "<class>_activity_title". An index out of range gives an empty title.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // getIdentifier returns 0 when no string of that name exists, and that gives an empty
        // title rather than an exception.
        int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : "";
    }
}
