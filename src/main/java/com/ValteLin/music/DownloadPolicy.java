package com.ValteLin.music;

import android.os.Environment;

/**
 * When the cache may download. The cache folder is on external storage, so downloads need it
 * mounted for writing.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    static boolean isAllowed() {
        // Read-only media gives a different state, so downloads are not allowed then.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are taken up again on their own whenever downloads are allowed. */
    static boolean allowsAutoDownload() {
        return isAllowed();
    }
}
