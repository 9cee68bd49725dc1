/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast: downloading, progress, downloaded, error or cancelled. Every broadcast
 * copies the request intent's extras and adds the source URI, so receivers can match it to their
 * request. A cancel request is acted on at once in onStartCommand on the main thread, which sets
 * volatile flags that the worker thread and the progress reporter read. The source URI and
 * timestamp of the running download are kept in fields so a cancel can be checked against them.
 * broadcastManager is set in onCreate, before any broadcast is sent.
 */
package com.ValteLin.music;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Cancel requests use this action and are matched against the running download in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.ValteLin.music.FileDownloader.action.CANCEL";

    private static final String BROADCAST_CANCELLED = "com.ValteLin.music.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.ValteLin.music.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.ValteLin.music.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.ValteLin.music.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.ValteLin.music.FileDownloader.broadcast.PROGRESS";

    /**
     * Keys read from request intents and written into outgoing broadcasts.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.ValteLin.music.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.ValteLin.music.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.ValteLin.music.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.ValteLin.music.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.ValteLin.music.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.ValteLin.music.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.ValteLin.music.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "com.ValteLin.music.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ValteLin.music.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written by the worker thread and read by the main thread, hence volatile; fromUri and
     * timestamp describe the download started most recently.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel reaches the transfer that is running now.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file on success or when the download is skipped, and null after
     * broadcasting an error for an IOException; throws if a directory target yields no filename.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, final Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }
        // An existing file with overwrite off is returned without any broadcast here, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            // skip
            return toFile;
        }
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock; if acquire fails, the error is logged and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // DOWNLOADING carries the resolved absolute path and is sent before the transfer
            // starts.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // Assigned before the transfer so that onStartCommand or onDestroy can flag this
            // reporter while the download runs.
            reporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on every exit, including the return for a skipped file being bypassed and any
            // exception.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void broadcastCancelled(final String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; the service lifecycle calls onCreate before
        // onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current reporter, so a transfer still running on the
        // worker thread sees the cancel.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields so a later cancel can be compared against this download; a missing
        // timestamp reads as 0.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel that arrives even after the bytes have finished
        // is reported as CANCELLED and not as DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means an error was already broadcast in downloadFile.
        if (file != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_DOWNLOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                result.putExtras(intent.getExtras());
            }
            result.putExtra(EXTRA_FROM_URI, fromUri);
            result.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(result);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent calls run one at a time, so a queued cancel
            // would only be seen after the download it targets.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download is ignored
                boolean actionCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running and an empty one cancels nothing; for
                // example, a running download stamped 1000 ignores a cancel stamped 900 but
                // accepts one stamped 1000 or 0.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && actionCurrent)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    // Reports the running download's URI with the cancel intent's extras, then
                    // asks the service to stop.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent still goes to the IntentService, which handles start bookkeeping and queues
        // it; onHandleIntent passes a queued cancel over.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress listener for one download, which sends PROGRESS broadcasts and reports cancellation
     * back through onProgress.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {

        /**
         * Set from the main thread while the worker thread reads it.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.requestIntent = intent;
        }

        // Report every 5% of the total size, but at intervals of no less than 2 MiB
        @Override
        public final int getProgressInterval() {
            // For example, a total of 100,000,000 bytes gives 5,000,000, while 10,000,000 gives
            // 500,000, so the 2,097,152 floor applies; before setTotalBytes is called, the total
            // is 0 and the floor applies too.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Once cancelled, no more progress is sent, and true is returned to the caller.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
