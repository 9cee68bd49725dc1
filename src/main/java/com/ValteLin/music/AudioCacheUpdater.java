package com.ValteLin.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY = the URL and PATH = the file). The map registered under the file
 * name is used, or else the one the file holds. The entry is marked downloaded and the map written back
 * to the file. A SAVED, CANCELLED or ERROR broadcast tells the outcome; each carries the request's
 * extras, so SAVED hands back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    /** An id of its own, apart from the download and saver notifications. */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * The updater is started with startForegroundService, so it goes to the foreground before
     * the request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground rule as the saver, under an id of its own so both can show at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /** An update that has not been recorded yet when the service goes is dropped. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValteLin.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ValteLin.music.extra.KEY");
        String path = intent.getStringExtra("com.ValteLin.music.extra.PATH");
        String result = "ERROR";
        // A request handled after the service was told to go is dropped and reported as CANCELLED.
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // The registered map is preferred so the map in use sees the download too;
                // otherwise the file is read, and a missing file gives an empty map.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = read(filename);
                }
                // The path is set first so that listeners told by setFlag and setState already see
                // the file. The setters ignore a null KEY, so a request without one writes the map
                // unchanged and still reports SAVED.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ValteLin.music.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back with the result.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map of the file, or an empty one when the file does not exist yet. */
    private AudioCacheMap read(String filename) throws IOException {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                return AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
