/*
 * Stand-in for android.support.v4.content.LocalBroadcastManager (Android Support Library v4), which
 * no reachable registry serves. Broadcasts stay inside the process: each receiver is kept with its
 * IntentFilter, and a sent Intent is handed to every receiver whose filter matches it, later, on
 * the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * One manager per application.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        // A new application context replaces the manager and drops its receivers; the library
        // keeps its first instance for good.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }

        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Senders may run on any thread; the receivers run on the main thread after this returns. A
     * receiver unregistered before its turn comes is skipped.
     */
    public void sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();

        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(registration);
                }
            }
        }

        if (!matched.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Registration registration : matched) {
                        boolean registered;

                        synchronized (registrations) {
                            registered = registrations.contains(registration);
                        }

                        if (registered) {
                            registration.receiver.onReceive(appContext, intent);
                        }
                    }
                }
            });
        }
    }
}
