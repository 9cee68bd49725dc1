/*
 * Stand-in for android.support.v4.content.ContextCompat (Android Support Library v4), which no
 * reachable registry serves: the two helpers the app calls, handed on to the framework's Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Always the API 26 call; the library uses startService below API 26.
        context.startForegroundService(intent);
    }
}
