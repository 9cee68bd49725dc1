/*
 * Runs an Android service that records which audio URIs have local copies in an AudioCacheMap for
 * the active cache file, and drives downloads, deletes, loads and saves of that map. Requests
 * arrive as onStartCommand actions or as calls through the binder from onBind. Downloads go to the
 * FileDownloader service, map storage to AudioCacheLoader and AudioCacheSaver, and results meant
 * for a cache file that is not active go to AudioCacheUpdater. Four inner receivers, registered in
 * onCreate, take those services' local broadcasts, update the map, the pending set and the
 * download count, and send results out again under AudioCache actions. The service stays in the
 * foreground while downloads are counted, and when the count returns to zero it saves the map if
 * lastUpdateTime is newer than lastSavedTime.
 */
package com.ValteLin.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as a CacheLoader, whose CacheStatusCallback type is the status hook installed on
 * every map this service adopts. Clients that bind get a CacheBinder wrapping this instance.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Built once in getNotificationBuilder and reused, so startForeground and later progress
     * updates all change the same notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time in ms of the last item status change or applied load. It is compared with lastSavedTime
     * to decide whether the map needs saving.
     */
    private long lastUpdateTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file being saved. Both times start at 0,
     * so a new service counts as having nothing to save.
     */
    private long lastSavedTime;
    /**
     * Number of downloads started and not yet finished. It goes up in download and down on each
     * DOWNLOADED, CANCELLED or ERROR result that matches a pending or current-file download, and
     * is clamped at 0. Reaching 0 ends the foreground state.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so all of
     * them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The map of the active cache file. setCurrentFile and merged loads can replace it, and
     * onDestroy sets it to null, which is why the public accessors check it for null before use.
     */
    AudioCacheMap cacheMap;

    /**
     * URIs whose downloads are in flight. It is created on first add and set back to null whenever
     * it becomes empty, so null and empty mean the same thing to isPendingDownload.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. Only one name is held, and
     * only a saver result for that name is acted on.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is running, or "" when none is. loadCache uses it to avoid
     * starting the same load twice, and loader results are matched against it.
     */
    private String loadingFilename;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the active cache file, or "" until setCurrentFile runs. download tags each request
     * with it, so results can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * Cleared when a load for the named file starts or is applied. After any saver result, a
     * non-empty value here is loaded.
     */
    private String pendingLoadFilename = "";

    /**
     * Optional second listener for item status changes. It is called after the STATUS_CHANGE
     * broadcast whenever it is non-null.
     */
    private CacheLoader.CacheStatusCallback statusListener;

    /**
     * Static registry of maps by cache file name, shared by every instance of this class and
     * created on first put. startSaving registers the map under the name it passes to
     * AudioCacheSaver, and setCurrentFile looks up maps here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores or removes a registry entry. A null or empty name is ignored. A null map removes the
     * entry, since ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(filename, map);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes to the "AudioCacheService" preferences. Returns
     * false when the flag was never set or the name is empty. The name must not be null, because
     * its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Saves under currentFilename only when a status change or load is newer than the last
     * confirmed save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Makes filename the active cache file. With no registered map, a new empty one is created,
     * registered and loaded from storage. Otherwise the registered map is reused: its callbacks
     * are pointed at this service and, when merge is true, the outgoing map is passed to its
     * mergeFrom before the switch.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // The new map gets this service's delete listener and status callback, so its events
            // reach the broadcasts below.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusCallback = statusCallback;
            // Registered before the load starts, so another setCurrentFile for the same name while
            // the load runs finds this map instead of creating a second one.
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusCallback = statusCallback;
            if (merge) {
                if (cacheMap != null) {
                    // No merge is attempted when the registered map is already the active one.
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        // Set last. The LOADED handler applies a plain load only when its name equals this value.
        currentFilename = filename;
    }

    /**
     * Records in preferences that a cache file was not found, so isNotFound returns true for it
     * afterwards. A null or empty name writes nothing. apply() stores the value in memory at once
     * and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    if (prefsEditor != null) {
                        prefsEditor.putBoolean("notfound_" + filename, true);
                        prefsEditor.apply();
                    }
                }
            }
        }
    }

    /**
     * Instance field initializers run before this body, so deleteListener already exists here. The
     * map exists before onCreate, and onCreate attaches the status callback.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * True when the newest status change or load is later than the last save that AudioCacheSaver
     * confirmed.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }
    
    /**
     * True when the active map reports the URI as stored. False when there is no map, for example
     * after onDestroy.
     */
    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isStored(fromUri);
        }
        return result;
    }

    /**
     * Asks the active map whether it has an entry for the URI. False when there is no map.
     */
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fromUri);
        }
        return result;
    }

    /**
     * Returns "" rather than null when there is no map. Otherwise it returns whatever the map
     * holds for the URI.
     */
    public final String getItemPath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }
        return path;
    }

    /**
     * With no map this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Starts a download with no overwrite, no autoplay and no play intent. For the return value,
     * see download.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once a delete is accepted: a non-empty URI, downloads allowed by
     * DownloadPolicy, and the item stored in the map. The file itself is deleted asynchronously,
     * so the outcome arrives later as a DELETED or ERROR broadcast, not in this return value.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean accept = false;
        if (cacheMap != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    if (DownloadPolicy.isAllowed()) {
                        if (cacheMap.isStored(fromUri)) {
                            accept = true;
                            final String path = cacheMap.getPath(fromUri);
                            if (path != null) {
                                if (path.length() > 0) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        // Runs when the background delete ends. On success the
                                        // entry is reset to unflagged and READY, then DELETED is
                                        // broadcast. On failure ERROR is sent with the path in the
                                        // message, and the entry keeps its stored state.
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onFileDeleted(boolean result) {
                                                if (result) {
                                                    cacheMap.setFlag(fromUri, false);
                                                    cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                                                    broadcastDeleted(fromUri, path);
                                                } else {
                                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                        task.execute(path);
                                    } else {
                                        // The file is already gone, so the entry is only reset. No
                                        // DELETED broadcast is sent in this case.
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return accept;
    }

    /**
     * Passes straight to the map's flag, which download and the DOWNLOADED handler set to true and
     * deletes set back to false.
     */
    public final void setItemFlag(String fromUri, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, isCached);
        }
    }

    /**
     * Does nothing when there is no map.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Goes through the map, which reports the change through statusCallback, so callers get a
     * STATUS_CHANGE broadcast and the map is marked unsaved.
     */
    public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    /**
     * Keeps the position where a track's playback resumes in its entry; 0 starts it from the
     * beginning.
     */
    public void setPlaybackPosition(String url, int ms) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(url, ms);
        }
    }

    /**
     * The resume position of a track in ms, 0 when unknown.
     */
    public int getPlaybackPosition(String url) {
        int position = 0;
        if (cacheMap != null) {
            position = cacheMap.getPlaybackPosition(url);
        }
        return position;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, shows no time, and alerts only once, so repeated progress updates
     * do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the ArraySet on first use. Adding a URI that is already present has no effect, so
     * the DOWNLOADING broadcast can add a URI that download already added.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (fromUri != null) {
                if (pendingDownloads.contains(fromUri)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, when a stored copy still exists on disk
     * (ALREADY_IN_CACHE is broadcast), or when a new download is handed to FileDownloader. Returns
     * false with no map, an empty URI, or when DownloadPolicy forbids downloads. A stored entry
     * whose file has vanished falls through to a new download.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A repeated request for a URI in flight returns here, before activeDownloads is
        // incremented, so each URI is counted once.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // Built with empty text for every call, but it is only shown by the startForeground call
        // below.
        Notification notice = getNotificationBuilder().setContentText("")
                .build();
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // When overwrite is true, this check is skipped and the URI is downloaded again
                // even if it is stored.
                if (!overwrite && cacheMap.isStored(fromUri)) {
                    String savedPath = cacheMap.getPath(fromUri);
                    File existing = new File(savedPath);
                    if (existing.exists()) {
                        // The entry is set to READY before ALREADY_IN_CACHE is sent, so listeners
                        // see a settled state along with the existing path.
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ValteLin.music.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ValteLin.music.extra.TO_PATH", savedPath);
                        broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }

                if (DownloadPolicy.isAllowed()) {
                    // Only a request that starts a download counts and goes to the foreground, so
                    // the early returns leave no notification behind.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notice);
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                    // The cache directory is created before FileDownloader needs to write into it.
                    File directory = new File(cacheMap.getDirectory());
                    directory.mkdirs();

                    // A new target path is generated and stored for each download, and the intent
                    // reads it back from the map.
                    cacheMap.setPath(fromUri, cacheMap.generatePath(fromUri));

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ValteLin.music.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ValteLin.music.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.ValteLin.music.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ValteLin.music.extra.AUTOPLAY", autoplay);
                    // Tags the request with the active cache file. FileDownloaderReceiver compares
                    // this tag with currentFilename to set updateCache, and it also tells which
                    // cache file a result came from.
                    intent.putExtra("com.ValteLin.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.ValteLin.music.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playIntent != null) {
                        intent.putExtra("com.ValteLin.music.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    intent.putExtra("com.ValteLin.music.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ValteLin.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Marked as pending only after the download service has been started. Results
                    // arriving later use this mark to decide whether to decrement activeDownloads.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every broadcast here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category or the intent will not match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ValteLin.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by both delete paths: the FileDeleteTask callback in deleteItem and the map's
     * deleteListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ValteLin.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always saves the active map, under whatever name is given. A null name does nothing.
     */
    final void saveCache(String filename) {
        if (filename != null) {
            startSaving(filename, cacheMap);
        }
    }

    /**
     * Ignores an empty name or a null map, and also a name whose save is already running. Because
     * savingFilename holds one name, starting a save for "b" while "a" runs makes the saver
     * receiver ignore the later result for "a".
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (map != null) {
                    if (!filename.equals(savingFilename)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);

                        // The map is registered under the same name the saver receives in the
                        // intent. The intent carries only the name, not the map.
                        putCacheMap(filename, map);

                        intent.putExtra("com.ValteLin.music.extra.FILENAME", filename);
                        savingFilename = filename;
                        ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    /**
     * Stamps lastSavedTime first, so only status changes after this moment mark the map unsaved
     * again.
     */
    private void broadcastSaved(String filename) {
        lastSavedTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. A pending load for
     * the same name is cleared, so it will not start again after a save.
     */
    final void loadCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(loadingFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ValteLin.music.extra.FILENAME", filename);
                    loadingFilename = filename;
                    startService(intent);
                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sent both for a plain load that was applied and for a merged file. In the merged case the
     * extra names the merged source file, not currentFilename.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent without a message and with an empty FILE extra, for failures that have no item or text
     * attached.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The FILE extra carries the item's URI here, and ERROR_MESSAGE carries readable text.
     */
    final void broadcastErrorFor(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.ValteLin.music.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every item state change stamps lastUpdateTime, which marks the map as unsaved for
     * hasUnsavedChanges. The state is sent as the enum constant's name.
     */
    private void broadcastStatusChanged(String fromUri, CacheItem.CacheItemState state) {
        lastUpdateTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValteLin.music.extra.STATUS", state.name());
        broadcast.putExtra("com.ValteLin.music.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Installed as statusCallback on every map this service adopts. It broadcasts first, then
     * notifies statusListener if one is set.
     */
    private CacheLoader.CacheStatusCallback statusCallback = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemState state) {
            broadcastStatusChanged(fromUri, state);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Passed to every map this service creates or adopts, so deletes that the map starts itself
     * report as DELETED or ERROR like deleteItem does.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Handles FileDownloader results. updateCache is true when the result is tagged with the
     * active cache file. Untagged results, or results for other files, are still applied to the
     * active map when it already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateCache = false;
            final String action = intent.getAction();

            String receivedFilename = intent.getStringExtra("com.ValteLin.music.extra.AUDIO_CACHE_FILENAME");
            if (receivedFilename != null) {
                if (receivedFilename.equals(currentFilename)) {
                    updateCache = true;
                }
            }

            // Marks the entry DOWNLOADING and adds it to the pending set, which also covers
            // downloads this instance did not start. It then sends the event out again under the
            // AudioCache action.
            if ("com.ValteLin.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && ((updateCache) || (cacheMap.contains(fromUri)))) {
                        String toPath = intent.getStringExtra("com.ValteLin.music.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ValteLin.music.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ValteLin.music.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // Marks the item stored, fires autoplay, releases the pending mark and count, and
            // broadcasts DOWNLOADED. A result tagged with another cache file is also passed to
            // AudioCacheUpdater.
            if ("com.ValteLin.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if ((updateCache) || (cacheMap.contains(fromUri))) {
                            String toPath = intent.getStringExtra("com.ValteLin.music.extra.TO_PATH");
                            cacheMap.setFlag(fromUri, true);
                            cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                            // The play intent only fires when the request asked for autoplay. If
                            // the PendingIntent was cancelled, the exception is caught and nothing
                            // plays.
                            if (intent.getBooleanExtra("com.ValteLin.music.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent = intent.getParcelableExtra("com.ValteLin.music.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {

                                    }
                                }
                            }

                            // The count goes down when the URI was pending or the result is tagged
                            // for the current file. For example, one download of u gives
                            // activeDownloads 1 and pending {u}; DOWNLOADED removes u, the set
                            // becomes null, the count reaches 0, the map is saved if changed, and
                            // the notification is removed.
                            boolean isPending = false;
                            if (isPendingDownload(fromUri)) {
                                isPending = true;
                            } else if (updateCache) {
                                isPending = true;
                            }
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Sent after the URI leaves the pending set, so a listener calling
                            // isPendingDownload on DOWNLOADED sees false.
                            broadcastDownloaded(fromUri, toPath);

                            if (isPending) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrentIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // Runs whenever the tag differs from currentFilename, even when the block
                        // above has already updated the active map because it held the URI.
                        if (!updateCache) { // received for a different cache file
                            String toPath = intent.getStringExtra("com.ValteLin.music.extra.TO_PATH");
                            if ((receivedFilename != null) && (receivedFilename.length() > 0)) {
                                if (fromUri != null) {
                                    if ((fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                                        // Asks AudioCacheUpdater to record the downloaded path in
                                        // the named cache file. Its SAVED, CANCELLED or ERROR
                                        // reply reaches AudioCacheUpdaterReceiver.
                                        Intent updateIntent = new Intent("com.ValteLin.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                null, getApplicationContext(), AudioCacheUpdater.class);
                                        if (intent != null) {
                                            // putExtras copies every downloader extra, including
                                            // AUTOPLAY and AUTOPLAY_INTENT, into the update
                                            // request before the key and path are added.
                                            updateIntent.putExtras(intent.getExtras());
                                        }
                                        updateIntent.putExtra("com.ValteLin.music.extra.AUDIO_CACHE_FILENAME", receivedFilename);
                                        updateIntent.putExtra("com.ValteLin.music.extra.KEY", fromUri);
                                        updateIntent.putExtra("com.ValteLin.music.extra.PATH", toPath);

                                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.ValteLin.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the foreground notification with the file's base name and its byte
                // progress, and does not send anything out again.
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && ((updateCache) || (cacheMap.contains(fromUri)))) {
                        long progress = intent.getLongExtra("com.ValteLin.music.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ValteLin.music.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ValteLin.music.extra.TO_PATH");
                        String filename = "";
                        // Keeps only the part after the last '/', or after the last '\\' when
                        // there is no '/'. For example "/music/cache/a1.mp3" gives "a1.mp3". A
                        // null path leaves the text empty.
                        if (toPath != null) {
                            filename = toPath;
                            int sepIndex = filename.lastIndexOf('/');
                            if (sepIndex < 0) {
                                sepIndex = filename.lastIndexOf('\\');
                            }
                            if (sepIndex >= 0) {
                                filename = filename.substring(sepIndex + 1);
                            }
                        }
                        Notification notice = getNotificationBuilder().setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posts with the same id that startForeground used, which updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notice);
                    }
                }
            }
            else if ("com.ValteLin.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the entry CANCELLED. The count and pending mark are released only when the
                // download was pending here or tagged for the current file.
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && ((updateCache) || (cacheMap.contains(fromUri)))) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        boolean shouldRemove = false;
                        if (updateCache) {
                            shouldRemove = true;
                        } else {
                            if (isPendingDownload(fromUri)) {
                                shouldRemove = true;
                            }
                        }
                        if (shouldRemove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ValteLin.music.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the entry ERROR. A non-empty downloader message is forwarded in the FILE
                // extra; otherwise a bare broadcastError is sent. The count and pending mark are
                // then released under the same rule as for cancels.
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && ((updateCache) || (cacheMap.contains(fromUri)))) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        String errMsg = intent.getStringExtra("com.ValteLin.music.extra.ERROR_MESSAGE");
                        if (errMsg != null) {
                            if (errMsg.length() > 0) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.ValteLin.music.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.ValteLin.music.extra.FILE", errMsg);
                                broadcastManager.sendBroadcast(broadcast);
                            } else {
                                broadcastError();
                            }
                        } else {
                            broadcastError();
                        }

                        boolean shouldRemove = false;
                        if (updateCache) {
                            shouldRemove = true;
                        } else {
                            if (isPendingDownload(fromUri)) {
                                shouldRemove = true;
                            }
                        }
                        if (shouldRemove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded into a cache file other
     * than the active one. None of the branches touches the active map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean shouldRemove = false;

            if ("com.ValteLin.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.KEY");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String toPath = intent.getStringExtra("com.ValteLin.music.extra.PATH");
                        if (intent.getBooleanExtra("com.ValteLin.music.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.ValteLin.music.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // The pending check prevents a second decrement. If the active map held
                        // the URI, the DOWNLOADED handler already removed it from the set and
                        // decremented, so SAVED finds it not pending. Otherwise this branch is the
                        // one that releases it.
                        boolean isPending = false;
                        if (isPendingDownload(fromUri)) {
                            isPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is sent even when the URI was not pending, so listeners learn
                        // the path either way.
                        broadcastDownloaded(fromUri, toPath);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ValteLin.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.KEY");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        shouldRemove = false;
                        if (isPendingDownload(fromUri)) {
                            shouldRemove = true;
                        }
                        if (shouldRemove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ValteLin.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.KEY");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        shouldRemove = false;
                        if (isPendingDownload(fromUri)) {
                            shouldRemove = true;
                        }
                        if (shouldRemove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for savingFilename counts. Every outcome
     * frees the save slot and then starts a load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ValteLin.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Only a confirmed save stamps lastSavedTime, through broadcastSaved.
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null) {
                            if (pendingLoadFilename.length() > 0) {
                                loadCache(pendingLoadFilename);
                                pendingLoadFilename = "";
                            }
                        }
                    }
                }
            }
            else if ("com.ValteLin.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A cancelled save leaves lastSavedTime unchanged, so the map still counts
                        // as unsaved and the next saveCurrentIfChanged tries again.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null) {
                            if (pendingLoadFilename.length() > 0) {
                                loadCache(pendingLoadFilename);
                                pendingLoadFilename = "";
                            }
                        }
                    }
                }
            }
            else if ("com.ValteLin.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A failed save also leaves the map counted as unsaved.
                        broadcastError();
                        savingFilename = "";
                        if (pendingLoadFilename != null) {
                            if (pendingLoadFilename.length() > 0) {
                                loadCache(pendingLoadFilename);
                                pendingLoadFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A result flagged MERGE_AND_DELETE folds another cache file
     * into the active map. Any other result loads the active file itself.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ValteLin.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        // The named file's registered map takes over as the active map after the
                        // current map is merged into it. It is re-registered under
                        // currentFilename, its save file is deleted, the name is marked not found,
                        // and its registry entry is dropped.
                        if (intent.getBooleanExtra("com.ValteLin.music.extra.MERGE_AND_DELETE", false)) {
                            boolean merged = false;
                            if (filename != null) {
                                if (filename.length() > 0) {
                                    // A merge of the active file into itself is skipped, and
                                    // nothing is broadcast.
                                    if (!filename.equals(currentFilename)) {
                                        AudioCacheMap map = getCacheMap(filename);
                                        if (map != null) {
                                            map.deleteListener = deleteListener;
                                            map.statusCallback = statusCallback;
                                            if (map != cacheMap) {
                                                if (cacheMap != null) {
                                                    map.mergeFrom(cacheMap);
                                                }
                                            }
                                            cacheMap = map;
                                            // The adopted map now answers registry lookups for the
                                            // active file name, while its old name is removed
                                            // below.
                                            putCacheMap(currentFilename, cacheMap);

                                            // the merged file is no longer needed
                                            File saveFile = getFileStreamPath(filename);
                                            if (saveFile.exists()) {
                                                // The outcome of the delete is not used, and a
                                                // failure is not reported.
                                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public final void onFileDeleted(boolean result) {
                                                    }
                                                });
                                                deleteTask.execute(saveFile.getAbsolutePath());
                                            }

                                            // Marks the merged name as not found so later
                                            // isNotFound checks return true for it.
                                            markNotFound(AudioCacheService.this, filename);

                                            if (filename != null) {
                                                if (filename.length() > 0) {
                                                    if (cacheMaps != null) {
                                                        cacheMaps.remove(filename);
                                                    }
                                                }
                                            }

                                            merged = true;
                                        }
                                    }
                                }
                            }
                            if (merged) {
                                // Marks the map unsaved, so the merged entries are written at the
                                // next save when downloads finish, or when the service is
                                // destroyed.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else {
                            // A plain load result is applied only if its file is still the active
                            // one. A result for a file switched away from is ignored, but its load
                            // has ended, so loadingFilename is cleared either way.
                            if (filename.equals(currentFilename)) {
                                // setCurrentFile(filename, true) re-reads the registry entry for
                                // the active name. If it is now a different object from cacheMap,
                                // the current map is merged into it and it becomes the active map.
                                setCurrentFile(filename, true);
                                if (filename.equals(pendingLoadFilename)) {
                                    pendingLoadFilename = "";
                                }
                                // A load counts as a change, so the loaded map is saved again at
                                // the next saveCurrentIfChanged.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                loadingFilename = "";
                            } else if (filename.equals(loadingFilename)) {
                                loadingFilename = "";
                            }
                        }
                    }
                }
            }
            else if ("com.ValteLin.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the file that is loading is sent out again and frees the slot.
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ValteLin.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                // A missing merge source is only recorded as not found. A missing active file
                // sends ERROR and frees the load slot.
                if (intent.getBooleanExtra("com.ValteLin.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.ValteLin.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
                // Errors for merge loads are dropped. Only a plain load of the loading file sends
                // ERROR and frees the slot.
                if (!intent.getBooleanExtra("com.ValteLin.music.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // indicates that onRebind() should be called when client component returns
    }

    /**
     * Each bind returns a new binder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. This one has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.emptyMap, is replaced by a new map owned by
        // this service before the callback is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The status callback is attached here rather than in the constructor.
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered only when its field is null, and onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ValteLin.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValteLin.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ValteLin.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValteLin.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValteLin.music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ValteLin.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ValteLin.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ValteLin.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The save slot starts empty whenever the saver receiver is registered.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ValteLin.music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ValteLin.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ValteLin.music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ValteLin.music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The load slot starts empty whenever the loader receiver is registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ValteLin.music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ValteLin.music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ValteLin.music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters all receivers, saves if changed, then detaches the map. The map can outlive the
     * service in the static registry, and its callbacks are inner-class objects that refer to this
     * service, so they are set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so the saver's reply to this save is not handled by
        // this instance.
        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START does nothing beyond starting the service, and
     * SET_ITEM does nothing. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.ValteLin.music.AudioCache.action.START")) {

        }
        else if (action.equals("com.ValteLin.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
            // A missing name falls back to currentFilename. If both are empty, filename stays null
            // or "", and the save does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true. Without
            // it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ValteLin.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.ValteLin.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ValteLin.music.extra.FILENAME");
            // Same fallback as for saving. A load for a name that is already loading is ignored by
            // loadCache.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            loadCache(filename);
        }
        else if (!action.equals("com.ValteLin.music.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.ValteLin.music.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ValteLin.music.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ValteLin.music.extra.AUTOPLAY", false);
                PendingIntent playIntent = intent.getParcelableExtra("com.ValteLin.music.extra.AUTOPLAY_INTENT");
                // The result is not used. Skipped or refused requests are seen only through the
                // broadcasts download sends.
                download(fromUri, overwrite, autoplay, playIntent);
            }
            else if (action.equals("com.ValteLin.music.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.ValteLin.music.extra.FROM_URI");
                deleteItem(fromUri);
            }
        }
        return START_NOT_STICKY;
    }
}
