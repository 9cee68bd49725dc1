package com.ValteLin.music;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by track URL. The map is shared by the cache service on the main thread and
 * the loader, saver and updater services on their worker threads, so the entries are kept in a
 * concurrent map.
 */
public class AudioCacheMap {

    /** The version number that starts a saved cache file. */
    private static final int FILE_VERSION = 1;

    /** A map that stays empty; the cache service replaces it with a map of its own. */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    CacheLoader.CacheStatusCallback statusCallback;
    FileDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why every lookup and setter first checks the
     * URL for null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String fromUri) {
        return fromUri != null ? items.get(fromUri) : null;
    }

    /**
     * Setters create the entry on first use, so setting anything on an unknown URL adds it.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Takes over every entry of other in place of this map's entry for the same URL. A file that
     * this map's entry names is not forgotten: when other's entry names no file, it keeps this
     * one; when it names another file, this one would be left with nothing pointing to it, so it
     * is deleted and the deleteListener told.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem old = items.put(entry.getKey(), item);
            // An empty filePath means the entry has no file; merging an entry over itself changes
            // nothing.
            if (old != null && old != item && old.filePath.length() > 0) {
                if (item.filePath.length() == 0) {
                    item.filePath = old.filePath;
                    // The pinned flag follows the file it belongs to.
                    item.pinned = old.pinned;
                } else if (!old.filePath.equals(item.filePath)) {
                    File file = new File(old.filePath);
                    if (file.exists()) {
                        // Deleted only when the file exists; the listener learns whether the
                        // delete worked.
                        boolean success = file.delete();
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(entry.getKey(), old.filePath, success);
                        }
                    }
                }
            }
        }
    }

    /** Whether the track's file was downloaded and is kept. */
    boolean isStored(String fromUri) {
        CacheItem item = find(fromUri);
        // The pinned flag decides this, not the state.
        return item != null && item.pinned;
    }

    boolean contains(String fromUri) {
        return find(fromUri) != null;
    }

    /** The file of the track, or "" when it has none. */
    String getPath(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item.filePath : "";
    }

    /** The entry itself, or CacheItem.empty() for a URL the map does not hold. */
    CacheItem getItem(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheItemState stateOf(String fromUri) {
        return getItem(fromUri).state;
    }

    void setFlag(String fromUri, boolean pinned) {
        if (fromUri != null) {
            CacheItem item = itemFor(fromUri);
            if (item.pinned != pinned) {
                item.pinned = pinned;
                // A flag change is reported with the unchanged state, so listeners should re-read
                // the item.
                notifyStatus(fromUri, item.state);
            }
        }
    }

    void setState(String fromUri, CacheItem.CacheItemState state) {
        if (fromUri != null) {
            CacheItem item = itemFor(fromUri);
            if (item.state != state) {
                // Setting the same state again notifies no one.
                item.state = state;
                notifyStatus(fromUri, state);
            }
        }
    }

    private void notifyStatus(String fromUri, CacheItem.CacheItemState state) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(fromUri, state);
        }
    }

    void setProgress(String fromUri, int progress) {
        if (fromUri != null) {
            // Progress is not written by write, so it always starts again at its default after a
            // load.
            itemFor(fromUri).progress = progress;
        }
    }

    void setPath(String fromUri, String path) {
        if (fromUri != null) {
            itemFor(fromUri).filePath = path;
        }
    }

    void setPlaybackPosition(String fromUri, int ms) {
        if (fromUri != null) {
            itemFor(fromUri).playbackPosition = ms;
        }
    }

    int getPlaybackPosition(String fromUri) {
        return getItem(fromUri).playbackPosition;
    }

    /** The cache folder, on external storage. */
    String getDirectory() {
        // The shared Music folder of external storage, under AudioCache.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A file in the cache folder named after the URL's file name, behind a hash of the whole URL
     * so that two URLs ending in the same name keep apart.
     */
    String generatePath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        // For example ".../a/song.mp3" and ".../b/song.mp3" both end in "_song.mp3" but get
        // different hex prefixes unless their hash codes match.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        // A copy, so the count written matches the entries written even while other threads change
        // the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF throws on null and on strings over 65535 encoded bytes, so an entry needs a
            // non-null path, key and state within that size.
            out.writeUTF(item.filePath);
            out.writeBoolean(item.pinned);
            // The state is stored by name and read back with valueOf, so renaming a state makes
            // older files fail to load.
            out.writeUTF(item.state.name());
            out.writeInt(item.playbackPosition);
        }
    }

    /** Reads a map written by write; a file of another form gives an IOException. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // A loaded map has no delete listener and no status callback.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.filePath = in.readUTF();
            item.pinned = in.readBoolean();
            try {
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state", e);
            }
            item.playbackPosition = in.readInt();
            map.items.put(fromUri, item);
        }
        return map;
    }
}
