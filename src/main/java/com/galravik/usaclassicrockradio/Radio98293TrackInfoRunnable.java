/*
 * Shows dialog 2 for an item when no metadata is used. It removes dialog 3 and clears the pending
 * task and item. Title and description come from the item, while artist, album, year and Shoutcast
 * stay empty.
 */
package com.galravik.usaclassicrockradio;

final class Radio98293TrackInfoRunnable implements Runnable
{
	final Radio98293 owner;
	final AudioItem item;
	Radio98293TrackInfoRunnable( Radio98293 owner2, AudioItem item2 )
	{
		owner = owner2;
		item = item2;
	}
	@Override
	public final void run()
	{
		// Same display as the metadata callback but without metadata.
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
