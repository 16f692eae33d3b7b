/*
 * The constant names are the stored and broadcast form, so renaming one breaks values already
 * saved under the old name.
 */
package com.galravik.usaclassicrockradio;

/**
 * Where a station's playlist manager stands; stored by name in its preferences and sent by name in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
