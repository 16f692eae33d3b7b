package com.galravik.usaclassicrockradio;

/**
 * The base of the track-info tasks, so a station can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<P, R> extends android.os.AsyncTask<P, Void, R> {
}
