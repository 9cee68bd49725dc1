package com.ValteLin.music;

import java.io.IOException;

/**
 * Looks up the status of a live stream in the background and reports it to the callback from the
 * background thread. A failed lookup reports its error and then the "no data" marker, so that the
 * track info is shown without the status; a cancelled one reports only -2.
 */
final class MetadataFetchTask extends TrackInfoTask<String, Void> {
    private final TrackMetadataLoader.MetadataCallback callback;

    MetadataFetchTask(TrackMetadataLoader.MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        String url = urls[0];
        TrackMetadata metadata;
        // -3 stands for a lookup that returned no metadata without throwing; -1 replaces it when
        // the lookup throws.
        int errorNo = -3;

        try {
            metadata = TrackMetadataLoader.load(url);
        } catch (IOException e) {
            e.printStackTrace();
            metadata = null;
            errorNo = -1;
        }

        // Checked only after the lookup, so a cancel does not cut it short but drops its result.
        if (isCancelled()) {
            callback.onLoadError(url, -2);
        } else if (metadata != null) {
            callback.onMetadataLoaded(metadata);
        } else {
            callback.onLoadError(url, errorNo);
            callback.onMetadataLoaded(TrackMetadata.empty());
        }

        return null;
    }
}
