/*
 * Runnable that opens dialog 2 for the captured item without lookup data. It closes dialog 3,
 * restarts the play update timer, copies the title and description from the item, and blanks
 * artist, album, year and shoutcast.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Runnable showing the audio item's own info when no track info
 * could be looked up.
 */
final class Audio263654ShowItemInfo implements Runnable {
	final Audio263654 outer;
	/**
	 * Audio item we're looking up.
	 */
	final AudioItem item;
	/**
	 * Create the Runnable.
	 */
	Audio263654ShowItemInfo(Audio263654 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		// Dismiss the looking up track info dialog
        outer.removeDialog(3);
        // The timer restarts before the fields are filled, and the same fields are set as for a
        // lookup that found nothing.
        outer.cancelPlayUpdateTimer();
        outer.startPlayUpdateTimer();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // resetTrackInfoViews runs after every field is set and before showingTrackInfo turns
        // true, the same order the lookup callback uses.
        outer.resetTrackInfoViews();
        outer.showingTrackInfo = true;
        // Show the track info dialog
        outer.showDialog(2);
	}

}
