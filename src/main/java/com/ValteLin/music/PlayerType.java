package com.ValteLin.music;

/**
 * How the audio service plays a track. Its ordinal is the PLAYER_TYPE extra of the service's
 * requests and broadcasts.
 */
public enum PlayerType {
    /**
     * Adding or reordering constants changes the ordinals sent as PLAYER_TYPE.
     */
    STREAM
}
