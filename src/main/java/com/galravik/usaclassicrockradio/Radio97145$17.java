/*
 * Closes dialog 3, clears the pending task and item, fills the track info fields from the item
 * alone with empty artist, album and year, then shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

// Referenced classes of package com.galravik.usaclassicrockradio:
//            AudioItem, Radio97145

final class Radio97145$17
    implements Runnable
{

    Radio97145$17( Radio97145 radio97145, AudioItem audioitem )
    {
        outer = radio97145;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        outer.pendingTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so the shown dialog starts from the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

	final Radio97145 outer;
	final AudioItem item;
}
