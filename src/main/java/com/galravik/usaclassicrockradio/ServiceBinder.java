/*
 * Wraps a service in a Binder whose only state is a reference set once at construction; clients
 * read the service through serviceRef.get() on each use.
 */
package com.galravik.usaclassicrockradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients. The reference is weak,
 * so a client holding the binder does not keep a destroyed service alive; get() may give null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
