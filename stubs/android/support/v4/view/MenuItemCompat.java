/*
 * Stand-in for android.support.v4.view.MenuItemCompat (Android Support Library v4), which no
 * reachable registry serves: the two setActionView helpers the app calls, handed on to the
 * framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
