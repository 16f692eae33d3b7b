package com.galravik.usaclassicrockradio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            TrackMetadata m = new TrackMetadata();
            m.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            m.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            m.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            m.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return m;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
