package com.ValteLin.music;

import android.content.Context;

/**
 * The user's playback choices.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The way tracks are played; STREAM is the only one there is.
     */
    public static PlayerType getPlayerType(Context context) {
        // context is not read, so every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
