/*
 * A plain holder that read fills from a MediaMetadataRetriever; StreamInfoTask calls read only
 * after setDataSource succeeds.
 */
package com.galravik.usaclassicrockradio;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (asset or URL); any of them may be null.
 */
final class TrackMetadata {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the file the retriever has open.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata m = new TrackMetadata();
        // extractMetadata gives null for a tag the file does not carry.
        m.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        m.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        m.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return m;
    }
}
