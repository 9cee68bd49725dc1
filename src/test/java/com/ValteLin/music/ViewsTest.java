package com.ValteLin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static final int EXACTLY = MeasureSpec.EXACTLY, AT_MOST = MeasureSpec.AT_MOST;

    // A 200x100 drawable in an AspectRatioImageView; with a ratio the view has 10 px padding on each
    // side and sits two levels under a 400x400 view named by relativeTo.
    private static int[] measure(String adjust, String ratio, String heightRatio, int wMode, int w, int hMode, int h) {
        Application app = RuntimeEnvironment.getApplication();
        // Adjust flags are given as the XML strings "width", "height" or "width|height".
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (ratio != null) {
            attrs.addAttribute(R.attr.relativeTo, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        GradientDrawable d = new GradientDrawable();
        // A 2:1 drawable keeps each expected size easy to derive.
        d.setSize(200, 100);
        view.setImageDrawable(d);
        if (ratio != null) {
            FrameLayout ancestor = new FrameLayout(app), parent = new FrameLayout(app);
            ancestor.setId(R.id.recycler);
            ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
            ancestor.addView(parent);
            parent.addView(view);
            // Without a ratio the view has no padding and no parent.
            view.setPadding(10, 10, 10, 10);
        }
        view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableAndAncestor() {
        // width: the height follows the width; height: the width follows the height
        assertArrayEquals(new int[] {300, 150}, measure("width", null, null, EXACTLY, 300, AT_MOST, 1000));
        // 300 high gives 600 wide.
        assertArrayEquals(new int[] {600, 300}, measure("height", null, null, AT_MOST, 1000, EXACTLY, 300));
        // both: the smaller scale fits both bounds
        assertArrayEquals(new int[] {300, 150}, measure("width|height", null, null, EXACTLY, 300, EXACTLY, 300));
        // the ancestor caps the image at 400 * 0.5 - 20 = 180 by 400 * 0.25 - 20 = 80 px, then
        // padding is added back
        assertArrayEquals(new int[] {180, 100}, measure("width|height", "0.5", "0.25", EXACTLY, 1000, EXACTLY, 1000));
        // ratios of 1.0 skip the ancestor
        assertArrayEquals(new int[] {1000, 510}, measure("width|height", "1.0", "1.0", EXACTLY, 1000, EXACTLY, 1000));
    }

    @Test
    public void trackListDropsItsAdapterWhenLeavingTheWindow() {
        // Binders must be registered before the activity binds its services.
        TrackInfoTest.bindServices();
        ActivityController<Audio589924> controller = Robolectric.buildActivity(Audio589924.class).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The adapter is checked again after destroy has taken the views out of the window.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A JPEG has no alpha, so Glide's default format would decode it as RGB_565.
        File jpeg = new File(app.getCacheDir(), "art.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final Bitmap[] decoded = new Bitmap[1];
        // Glide.with() does not compile without the support library's Fragment: an application-wide
        // RequestManager is made as Glide.with(application) makes it; it takes Glide.get(app).
        new RequestManager(app, listener -> listener.onStart(), Collections::emptySet).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Up to 500 x 10 ms, 5 s: decoding runs off the main thread and posts its result to the
        // main looper.
        for (int i = 0; decoded[0] == null && i < 500; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // ARGB_8888 for a JPEG shows that the manifest module's decode format was applied.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
