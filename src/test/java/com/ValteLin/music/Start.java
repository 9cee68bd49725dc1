/*
 * Starts the main activity under Robolectric at a fixed phone size after registering the two
 * services it binds. It then walks the window's view tree for visible text and renders the decor
 * view into a PNG under target.
 */
package com.ValteLin.music;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. Builds Audio589924 with Robolectric, prints the visible texts of
 * its window and writes a screenshot. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The host binds the app's services, as the system would.
        Application app = RuntimeEnvironment.getApplication();
        // Each service is really created and its onBind binder is registered with the shadow
        // application. The activity's bindService calls then connect to these instances instead of
        // getting no connection.
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Service player = Robolectric.buildService(AudioService.class).create().get();
        // AudioService is registered against this exact Intent, START action included, and not
        // just its component, so a bind has to match it to receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ValteLin.music.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));

        // setup() runs the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before it is read.
        Audio589924 activity = Robolectric.buildActivity(Audio589924.class).setup().get();
        // Drains what the launch posted to the main looper, so those results show in the views
        // before the texts are printed.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        printTexts(root);

        // The bitmap takes the decor view's laid-out size. At 411x891 dp and xxhdpi (3x), that is
        // about 1233 by 2673 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; mkdirs recreates target if it is missing.
        File file = new File("target/start.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Depth-first, in child order. A view that is not VISIBLE stops the walk into its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as buttons, print as well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
