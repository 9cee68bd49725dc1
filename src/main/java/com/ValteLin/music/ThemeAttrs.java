package com.ValteLin.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the activity's theme. -1 stands for a colour the theme does not
 * give, as in AndromoActivity.onToolbarSwatchReady.
 */
public final class ThemeAttrs {

    /**
     * The colours of a style: its android:colorPrimary as the background and its
     * android:textColorPrimary as the text on it.
     */
    public static final class ThemeColors {
        public final int background;
        public final int text;

        ThemeColors(int background, int text) {
            this.background = background;
            this.text = text;
        }
    }

    // obtainStyledAttributes wants the attrs in ascending id order.
    private static final int[] COLOR_ATTRS = {android.R.attr.textColorPrimary, android.R.attr.colorPrimary};

    private ThemeAttrs() {
    }

    /**
     * The style that the theme attribute attrResId refers to, or 0 when the theme has none.
     */
    public static int themeStyle(Context context, int attrResId) {
        TypedValue value = new TypedValue();

        // References are not resolved, so a style attribute stays TYPE_REFERENCE and data is the
        // style's id. A colour or any other value gives 0.
        if (context.getTheme().resolveAttribute(attrResId, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }

        return 0;
    }

    public static ThemeColors themeColors(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, COLOR_ATTRS);

        try {
            // Indexes follow COLOR_ATTRS: 1 is colorPrimary and 0 is textColorPrimary. -1 is also
            // opaque white (0xFFFFFFFF), so a colour of exactly white reads as not given.
            return new ThemeColors(a.getColor(1, -1), a.getColor(0, -1));
        } finally {
            a.recycle();
        }
    }

    /**
     * A colour that reads well on the style's background: its text colour when it has one,
     * otherwise white on a dark background and black on a light one (white when the background
     * is not known either).
     */
    public static int contrastColor(ThemeColors colors) {
        if (colors.text != -1) {
            return colors.text;
        }

        // Example: #3F51B5 has a luminance near 0.1, so white is used on it.
        if (colors.background != -1 && Color.luminance(colors.background) > 0.5f) {
            return Color.BLACK;
        }

        return Color.WHITE;
    }

    /**
     * color mixed half and half with the style's background, a dimmer look of color on that
     * background; color itself when the background is not known.
     */
    public static int blendColor(ThemeColors colors, int color) {
        int background = colors.background;

        if (background == -1) {
            return color;
        }

        // Each channel, alpha included, is averaged with integer division: white on #3F51B5 gives
        // #9FA8DA.
        return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
                (Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }

    /**
     * The colour the theme gives the attribute attrResId, following references; 0 when the theme
     * has none.
     */
    public static int resolveColor(Context context, int attrResId) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attrResId});

        try {
            // The 0 default is fully transparent black, which callers cannot tell apart from a
            // theme colour of that value.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
