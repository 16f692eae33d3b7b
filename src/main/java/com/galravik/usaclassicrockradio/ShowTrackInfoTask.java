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
		this.activity.infoTask = null;
		// Unlike MetadataLoadCallback, pendingItem is cleared here before the fields are filled.
		// Artist, album and year are always empty on this path.
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
