/*
 * Handles a metadata result for one AudioItem by filling the Radio97151 track-info fields and
 * replacing dialog 3 with dialog 2; title and description come from the item.
 */
package com.galravik.usaclassicrockradio;

final class Radio97151$16 implements MetadataCallback
{

	Radio97151$16(Radio97151 radio97151, AudioItem audioitem)
	{
		this.radio = radio97151;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata track)
	{
		this.radio.removeDialog(3);

		this.radio.pendingTrackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year blank.
		if (track != null)
		{
			this.radio.trackInfoArtist = track.artist;
			this.radio.trackInfoAlbum = track.album;
			this.radio.trackInfoYear = track.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingAudioItem = null;
		this.radio.showDialog(2);
	}

	final Radio97151 radio;
	final AudioItem item;
}
