/*
 * Stand-in for the support library's MenuItemCompat: the one member this app calls, handed on to
 * the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
