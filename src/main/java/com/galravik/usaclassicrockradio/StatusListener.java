/*
 * Callback that reports the new CacheItem state of the entry keyed by from.
 */
package com.galravik.usaclassicrockradio;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String from, CacheItem.CacheState state);
}
