package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Callback for a track info look-up.
 */
final class Audio263654$17 implements TrackInfoCallback {
	final Audio263654 outer;
	final/**
	 * Audio item we're looking up.
	 */
	AudioItem item;
	/**
	 * Create the callback.
	 */
	 Audio263654$17(
	        Audio263654 audio263654, AudioItem audioItem) {
	    this.outer = audio263654;
	     this.item = audioItem;
 }

	@Override
	public void onTrackInfo(final TrackInfo track_info) {
		// Dismiss the looking up track info dialog
		outer.removeDialog(3);
		// The update timer is stopped before the track fields change and restarted only after
		// showingTrackInfo is set.
		outer.cancelPlayUpdateTimer();
		outer.trackInfoTitle = item.title;
		if (track_info != null) {
			// Track info was found
			outer.trackInfoArtist = track_info.artist;
			outer.trackInfoAlbum = track_info.album;
			outer.trackInfoYear = track_info.year;
		} else {
			// Track info was not found
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared on this path, found or not.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadMorePlayingInfo();
		outer.showingTrackInfo = true;
		outer.startPlayUpdateTimer();
		// Show the track info dialog
		outer.showDialog(2);
	}

}
