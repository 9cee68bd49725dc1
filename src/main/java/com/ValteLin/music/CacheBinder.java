package com.ValteLin.music;

/**
 * The binder of AudioCacheService.
 */
public class CacheBinder<T> extends ServiceBinder {
    /**
     * T is not bounded, so a service of any type can be given.
     */
    public CacheBinder(T service) {
        super(service);
    }
}
