package com.ValteLin.music;

/**
 * The side of the cache service that reports how its entries change.
 */
public interface CacheLoader {

    /**
     * Told each time an entry of the active cache map changes its state or its stored flag.
     */
    interface CacheStatusCallback {
        /**
         * fromUri names the entry that changed; state is its state after the change.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
    }
}
