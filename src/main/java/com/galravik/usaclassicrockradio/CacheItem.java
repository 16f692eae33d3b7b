/*
 * Plain mutable holder whose public fields are read and written directly; its one enum mixes
 * download states with playback states.
 */
package com.galravik.usaclassicrockradio;

/**
 * A snapshot of one entry of the audio cache: the cached file's name inside the cache directory,
 * whether the file is kept, and the entry's state.
 */
public class CacheItem {
    /**
     * One state for the cache service and the stations: the service moves an entry through
     * READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED and ERROR, and the stations mark the row
     * that plays as STREAMING, PLAYING, PAUSED or STOPPED, and a lost file as NONE.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public String fileName;
    public boolean keep;
    public CacheState state;

    public CacheItem(String fileName, boolean keep, CacheState state) {
        this.fileName = fileName;
        this.keep = keep;
        this.state = state;
    }

    public static CacheItem empty() {
        // Each call returns a new instance, so changing the fields of one empty item never affects
        // another.
        return new CacheItem("", false, CacheState.NONE);
    }
}
