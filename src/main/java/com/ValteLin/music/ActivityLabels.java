package com.ValteLin.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The manifest label of the activity at activityIndex. An index that names no activity of
     * the app (-1 when it is not known) gives the app's label.
     */
    public static String get(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);

        if (activityIndex >= 0 && activityIndex < names.length) {
            // The array holds class names relative to the app's package, so the package name is
            // put in front to form the full class name.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[activityIndex]);

            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's label below
            }
        }

        // Also reached when the manifest does not declare the class the array names.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
