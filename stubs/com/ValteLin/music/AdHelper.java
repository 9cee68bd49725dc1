/*
 * Stand-in for the ad service of the app's maker, which can't be had here: it shows no ads.
 * loadInto leaves the ad container empty and hidden, and resume does nothing.
 */
package com.ValteLin.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
