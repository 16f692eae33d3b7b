package com.galravik.usaclassicrockradio;

/**
 * Shows track info with only the item's title and description; the other fields are blank.
 */
final class Radio97144$17 implements Runnable {

    final Radio97144 activity;

    final AudioItem item;

    Radio97144$17(Radio97144 audiostreamerhelper, AudioItem item) {
        super();
        activity = audiostreamerhelper;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio97144.access$5200(activity);
        Radio97144.access$5400(activity);
        activity.trackInfoTitle = item.title;
        // Blank strings rather than null, matching the metadata callback when no metadata arrives.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio97144.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
