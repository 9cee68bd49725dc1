package com.ValteLin.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset and hands them to the callback on the main
 * thread. The asset is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read.
        AssetFileDescriptor assetFd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length pick the track out of the packed asset file that the
            // descriptor points into.
            retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't read has no tags to show.
            e.printStackTrace();
            // The callback then gets null.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the descriptor are always
            // let go.
            TrackInfo.release(retriever);

            try {
                assetFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoReady(trackInfo);
    }
}
