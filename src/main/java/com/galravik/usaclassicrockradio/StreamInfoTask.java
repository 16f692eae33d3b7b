/*
 * Reads the artist, album and year tags of a remote audio file on a background thread, then passes
 * the result, or null, to a MetadataCallback on the main thread.
 */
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
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // This runs on success and on failure, so each task frees its retriever exactly
                // once.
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
