/*
 * Holds one status-page snapshot. parse turns the page text into an instance with six numbers and
 * a title. empty supplies one shared instance, with every number 0 and an empty title, for when
 * nothing could be read.
 */
package com.galravik.usaclassicrockradio;

/**
 * A live stream's server status, as its status page (Shoutcast "7.html") reports it.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int status;            // non-zero = online
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    private TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one "no information" instance; callers compare with ==.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a status page: the body text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas). Null when the page is not such.
     */
    static TrackInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps later commas in the title.
        // For example, <body>5,1,10,100,4,128,Song, Live</body> gives current 5, status 1, peak
        // 10, max 100, unique 4, bitrate 128 and title "Song, Live".
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo(f[6]);
        try {
            info.currentListeners = Integer.parseInt(f[0].trim());
            info.status = Integer.parseInt(f[1].trim());
            info.peakListeners = Integer.parseInt(f[2].trim());
            info.maxListeners = Integer.parseInt(f[3].trim());
            info.uniqueListeners = Integer.parseInt(f[4].trim());
            info.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
