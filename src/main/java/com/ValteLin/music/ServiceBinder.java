package com.ValteLin.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service of this app hands out: a weak reference to the service itself.
 */
public class ServiceBinder extends Binder {
    /**
     * The binder does not keep the service alive; get() gives null once the service has been
     * collected.
     */
    public final WeakReference<Object> service;

    public ServiceBinder(Object service) {
        this.service = new WeakReference<Object>(service);
    }
}
