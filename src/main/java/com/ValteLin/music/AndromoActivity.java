package com.ValteLin.music;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the subclass gives its content through setContentView() and
 * says through the hooks below whether it has a toolbar and where Up leads. The toolbar is the
 * window's action bar; its colours come from the style the theme names in toolbar_theme.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * -1 means the theme gave no title colour; menu icons are tinted only once onPostCreate has
     * replaced it.
     */
    private int toolbarTextColor = -1;

    /**
     * Answers whether an activity can go Up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * Whether the activity's getParentClassNamesArray() names an activity of this app (a
         * class of its package declared in the manifest) other than the activity itself.
         * navigationStyle is the navigation the activity asks for ("material"); the answer is the
         * same for every style.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();

            // A screen without a parent list has no Up.
            if (names == null) {
                return false;
            }

            PackageManager packageManager = activity.getPackageManager();

            for (String name : names) {
                String className = activity.getPackageName() + "." + name;

                // A screen that lists itself among its parents gets no Up from that entry.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }

                try {
                    // Throws NameNotFoundException for a class the manifest does not declare; the
                    // first declared parent is enough.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate, so the subclass builds its views on a fully created
        // activity.
        setContentView();
    }

    /**
     * The toolbar is set up once the subclass's onCreate has built its views, so that
     * onToolbarSwatchReady finds them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();

        if (isToolbarEnabled() && actionBar != null) {
            // The Up arrow shows only when isParentReachable says Up leads somewhere.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

            int swatchColor = -1;
            // 0 when the theme names no toolbar style; both colours then stay -1.
            int themeResId = ThemeAttrs.themeStyle(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                ThemeAttrs.ThemeColors colors = ThemeAttrs.themeColors(this, themeResId);
                swatchColor = colors.background;
                toolbarTextColor = colors.text;
            }

            // Called even without theme colours, with -1 for each one missing.
            onToolbarSwatchReady(swatchColor, toolbarTextColor);
        }
    }

    /**
     * Sets the content view of the screen; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            // Without an action bar, the title goes to the window instead.
            setTitle(titleResId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu(Menu) once it has inflated its items with inflater.
     * With tintIcons the item icons take the toolbar's title colour (when the theme gives one).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbarTextColor != -1) {
            for (int i = 0; i < menu.size(); ++i) {
                Drawable icon = menu.getItem(i).getIcon();

                if (icon != null) {
                    // mutate() keeps the tint off other drawables that share this icon's state,
                    // such as the same icon elsewhere in the app.
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        // Returning the base result lets the framework decide whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Whether Up leads somewhere from this screen; the Up arrow shows when it does.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names (relative to the app's package) of the screens Up may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Whether the screen shows the toolbar (the action bar).
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar is set up, with its background and title colours (-1 for a colour
     * the theme does not give).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Called when ads may be loaded after the screen is shown; nothing to do here.
     */
    public void onDelayedAdLoad() {
    }
}
