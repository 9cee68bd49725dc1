package com.ValteLin.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the ringtone, notification sound or alarm sound. The track's file (a bundled
 * asset, the download cache's copy, or else the file fetched from the web) is copied through the
 * media store into the public folder of that sound type and made the type's default. The outcome
 * is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.ValteLin.music.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ValteLin.music.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ValteLin.music.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.ValteLin.music.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.ValteLin.music.SetRingtoneService.ERROR";

    // The cache file Audio589924 makes current in the cache service
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry AUDIO_ITEM, because the last path segment of its URL becomes the
        // entry's display and file name.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm keeps the Ringtones folder.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String name = Uri.parse(item.url).getLastPathSegment();
        String directory = Environment.DIRECTORY_RINGTONES;

        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        // From Android 10 the media store places the file itself; before, it is told the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File path = Environment.getExternalStoragePublicDirectory(directory);
            // The folder must exist before the media store is handed a path inside it. A folder
            // that is already there is fine.
            path.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(path, name).getAbsolutePath());
        }

        ContentResolver resolver = getContentResolver();
        // Stays null when insert throws, so the catch then has no row to delete.
        Uri uri = null;
        String action = BROADCAST_RINGTONE_SET;

        try {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // The stream is closed before the sound is made the default, so the default never
            // points at a file still being written.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copyTrack(item, folder, out);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;

            if (uri != null) {
                // Removes the half-written entry so no broken sound stays listed in the media
                // store.
                resolver.delete(uri, null, null);
            }
        }

        Intent result = new Intent(action);
        // LocalBroadcastManager only delivers to a filter that holds every category of the intent,
        // so receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the track's file: an asset from the playlist's folder, the file in the download
     * cache, or else the file downloaded from the track's URL into a temporary file.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        // Null is allowed. The cache branch is then skipped, and a track that is not an asset is
        // downloaded.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        File download = null;

        try {
            InputStream in;

            // An asset lives under the playlist's folder when one is given: folder "tones" and url
            // "low.mp3" open "tones/low.mp3". A null or empty folder opens the url as it is. A
            // cached copy is used only while its file still exists.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            } else if (cacheMap != null && cacheMap.isStored(item.url) && new File(cacheMap.getPath(item.url)).exists()) {
                in = new FileInputStream(cacheMap.getPath(item.url));
            } else {
                // text/html is refused so that a server's error page does not become the sound.
                download = File.createTempFile("ringtone", null, getCacheDir());
                // The interval is as large as an int allows, so no progress reports are asked for.
                DownloadHelper.download(item.url, download, "audio/*", Collections.singletonList("text/html"),
                        new DownloadHelper.ProgressListener() {
                            @Override
                            public int getProgressInterval() {
                                return Integer.MAX_VALUE;
                            }

                            @Override
                            public boolean onProgress(long progressBytes) {
                                return false;
                            }

                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }
                        });
                in = new FileInputStream(download);
            }

            try {
                byte[] buffer = new byte[8192];

                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed in finally so a failed write does not leave the source open.
                in.close();
            }
        } finally {
            // The temporary download is removed whether the copy worked or failed.
            if (download != null) {
                download.delete();
            }
        }
    }
}
