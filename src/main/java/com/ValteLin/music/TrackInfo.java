package com.ValteLin.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source, which the caller has set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();

        // extractMetadata gives null for a tag the file lacks, and that null is kept.
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return trackInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException. It is only logged, so the tags already read still
            // reach the caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
