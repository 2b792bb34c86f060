/*
 * Receives the result of a tag lookup for the captured item and writes it into the activity's
 * shared track-info fields. The play update timer is paused while they change, and dialog 2, which
 * displays them, is opened afterwards. A null TrackInfo still opens the dialog, with blank artist,
 * album and year.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Callback for a track info look-up.
 */
final class Audio263654TrackTagsCallback implements TrackInfoCallback {
	final Audio263654 outer;
	/**
	 * Audio item we're looking up.
	 */
	final AudioItem item;
	/**
	 * Create the callback.
	 */
	Audio263654TrackTagsCallback(Audio263654 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Dismiss the looking up track info dialog
		outer.removeDialog(3);
		// The update timer is stopped before the track fields change and restarted only after
		// showingTrackInfo is set.
		outer.cancelPlayUpdateTimer();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Track info was found
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// Track info was not found
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared on this path, found or not.
		outer.trackInfoShoutcast = "";
		// The description always comes from the item, since the lookup supplies only artist, album
		// and year here.
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.startPlayUpdateTimer();
		// Show the track info dialog
		outer.showDialog(2);
	}

}
