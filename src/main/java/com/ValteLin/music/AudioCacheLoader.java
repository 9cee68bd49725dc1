package com.ValteLin.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into the map registered under the file name
 * (AudioCacheService.getCacheMap), or registers the map it holds under that name when there is
 * none. It tells the outcome with a LOADED, FILE_NOT_FOUND, ERROR or CANCELLED broadcast that
 * carries the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /** A load that has not registered its map yet when the service goes is dropped. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
        String result;
        try {
            // openFileInput throws FileNotFoundException when there is no file; nothing is
            // registered then.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            AudioCacheMap loaded;
            try {
                loaded = AudioCacheMap.read(in);
            } finally {
                // Closed before the map is registered, and also when reading fails.
                in.close();
            }
            // Checked after the read, so a service that goes away during the read registers
            // nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // A map already registered under the name is the one in use, so it is filled in
                // place with what the file holds; entries added to it meanwhile stay.
                AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
                if (registered != null) {
                    registered.mergeFrom(loaded);
                } else {
                    AudioCacheService.putCacheMap(filename, loaded);
                }
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ValteLin.music.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unread so the receiver knows what the load was for;
        // false when the request lacks it.
        broadcast.putExtra("com.ValteLin.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ValteLin.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
