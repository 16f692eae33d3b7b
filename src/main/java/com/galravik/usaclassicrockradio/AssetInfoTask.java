/*
 * Reads an asset's tags: doInBackground opens the descriptor's byte range in a
 * MediaMetadataRetriever and builds a TrackMetadata from it, and onPostExecute hands that result,
 * or null on failure, to the callback.
 */
package com.galravik.usaclassicrockradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length select the asset's bytes
            // inside the packaged file.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The task owns the descriptor it is given: both it and the retriever are freed
            // whether reading worked or not.
            try {
                fds[0].close();
            } catch (IOException ignored) {
                // nothing left to free
            }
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
