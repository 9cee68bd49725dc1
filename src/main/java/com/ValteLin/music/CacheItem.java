package com.ValteLin.music;

/**
 * One entry of an AudioCacheMap: where a track's file goes, whether it is stored there, what is
 * happening to it and where its playback resumes.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the file at filePath holds the downloaded track. */
    boolean pinned;
    /**
     * Starts empty rather than null, so it can be read before a path is set.
     */
    String filePath = "";
    /**
     * Starts at NONE, the state that empty() gives for an unknown track.
     */
    CacheItemState state = CacheItemState.NONE;
    int progress;
    int playbackPosition;

    /**
     * An entry for a track the cache knows nothing of. Each call gives a new one, so a caller
     * cannot change what the next one sees.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
