package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    /**
     * The colour an attribute of the context's theme holds, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 also means transparent black, so a caller cannot tell an unset attribute from a
        // transparent one.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The style an attribute of the context's theme points at, or 0 when the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style laid over it.
     */
    static Resources.Theme resolveTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // A new theme is used so the context's own theme is not changed by applyStyle.
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace the ones already set.
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which stands out against its bar colour.
     */
    static int contrastColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme does not set textColorPrimary.
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * An even mix of the colour and the theme's bar colour, for indicators that are switched off.
     */
    static int blend(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        // With no colorPrimary, the bar colour is the colour itself, and the blend returns it
        // unchanged.
        int barColor = values.getColor(0, color);
        values.recycle();
        // Each channel is averaged and rounded down. 0xFFFF0000 with a bar of 0xFF0000FF gives
        // 0xFF7F007F.
        return Color.argb((Color.alpha(color) + Color.alpha(barColor)) / 2, (Color.red(color) + Color.red(barColor)) / 2,
                (Color.green(color) + Color.green(barColor)) / 2, (Color.blue(color) + Color.blue(barColor)) / 2);
    }
}
