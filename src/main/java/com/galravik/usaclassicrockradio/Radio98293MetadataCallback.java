/*
 * Fills the owner's track-info fields for an item once metadata arrives, then removes dialog 3 and
 * shows dialog 2. A null result leaves artist, album and year empty, while title and description
 * always come from the item; the pending task and item are cleared.
 */
package com.galravik.usaclassicrockradio;

final class Radio98293MetadataCallback implements MetadataCallback
{
	final Radio98293 owner;
	final AudioItem item;
	Radio98293MetadataCallback( Radio98293 owner2, AudioItem item2 )
	{
		owner = owner2;
		item = item2;
	}
	@Override
	public final void onMetadata( final TrackMetadata tm )
	{
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if ( tm != null )
		{
			owner.trackInfoArtist = tm.artist;
			owner.trackInfoAlbum = tm.album;
			owner.trackInfoYear = tm.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog( 2 );
	}
}
