package com.galravik.usaclassicrockradio;

/**
 * Marks the service that owns the audio cache; the stations keep a reference of this type to it.
 */
public interface CacheLoader {
}
