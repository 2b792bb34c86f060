package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Runnable showing the audio item's own info when no track info
 * could be looked up.
 */
final class Audio263654$18 implements Runnable {
	final Audio263654 outer;
	final/**
	 * Audio item we're looking up.
	 */
	AudioItem item;
	/**
	 * Create the Runnable.
	 */
	 Audio263654$18(
	        Audio263654 audio263654, AudioItem audioItem) {
	    this.outer = audio263654;
	     this.item = audioItem;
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
        outer.loadMorePlayingInfo();
        outer.showingTrackInfo = true;
        // Show the track info dialog
        outer.showDialog(2);
	}

}
