package com.galravik.usaclassicrockradio;

/**
 * The tags of an audio file (asset or URL); any of them may be null.
 */
final class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
