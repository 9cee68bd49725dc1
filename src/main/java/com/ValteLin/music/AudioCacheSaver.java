package com.ValteLin.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getCacheMap) to that file
 * in the app's files folder, and tells the outcome with a SAVED, CANCELLED or ERROR broadcast
 * that carries the file name.
 */
public class AudioCacheSaver extends IntentService {

    /** An id of its own, apart from the download notification. */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The saver is started with startForegroundService, so it goes to the foreground before the
     * request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android stops an app whose service, started with startForegroundService, does not call
        // startForeground soon after it starts; the notification uses the "audio_cache" channel.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /** A save that has not written its file yet when the service goes is dropped. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
        // The map is looked up when the request is handled; with none registered, nothing is
        // written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays for a missing map and for any write or close failure.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // Opening replaces the earlier file, so a write that fails midway leaves an
                // incomplete file behind.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    // Closing flushes the buffer; SAVED is set only after that succeeds.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ValteLin.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
