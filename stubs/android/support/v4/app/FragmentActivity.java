/*
 * Stand-in for android.support.v4.app.FragmentActivity (Android Support Library v4), which no
 * reachable registry serves: an Activity whose retained non-configuration object comes from
 * onRetainCustomNonConfigurationInstance(), as in the library.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the object bare; the library wraps it with its fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Subclasses return the object to keep across a configuration change; nothing by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
