/*
 * Single-method callback that delivers one TrackMetadata result.
 */
package com.galravik.usaclassicrockradio;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the UI thread; null = no tags.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
