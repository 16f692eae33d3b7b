package com.galravik.usaclassicrockradio;

final class ShowTrackInfoTask implements Runnable {
	private final Radio98298 activity;
	private final AudioItem item;
	ShowTrackInfoTask(final Radio98298 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Radio98298.access$5200(this.activity);
		// Unlike MetadataLoadCallback, access$5400 runs here before the fields are filled. Artist,
		// album and year are always empty on this path.
		Radio98298.access$5400(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio98298.access$5000(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
