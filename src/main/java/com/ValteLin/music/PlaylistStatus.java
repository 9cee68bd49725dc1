package com.ValteLin.music;

/**
 * Where the playlist manager stands with its last load, expansion or save. The name is kept in
 * the manager's preferences and sent as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The constant's name is what gets stored and broadcast, so renaming one leaves earlier stored
     * names and receivers that compare names unmatched.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
