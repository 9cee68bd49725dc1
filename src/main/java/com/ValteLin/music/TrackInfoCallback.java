package com.ValteLin.music;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
    /**
     * trackInfo may be null, and each of its fields may be null on its own.
     */
    void onTrackInfoReady(TrackInfo trackInfo);
}
