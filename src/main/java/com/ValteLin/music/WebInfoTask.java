package com.ValteLin.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file on the web from its URL and hands them to the callback on the
 * main thread.
 */
final class WebInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    WebInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first URL is read. The empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file that can't be reached or read has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            // Released on success and failure alike.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null result is passed on, so the callback must handle it.
        callback.onTrackInfoReady(trackInfo);
    }
}
