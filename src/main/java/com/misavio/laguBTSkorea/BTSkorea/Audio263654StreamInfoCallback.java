/*
 * Connects an HtmlTrackInfoTask to the activity for one item. onResult forwards the parsed
 * metadata with the item to showTrackInfo, and onError changes nothing except lastBadHtml.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Callback for loading the stream metadata of an audio item.
 */
final class Audio263654StreamInfoCallback implements HtmlTrackInfoTask.LoadCallback {
	final Audio263654 outer;
	/**
	 * The audio item the metadata is loaded for.
	 */
	final AudioItem item;
	/**
	 * Create the callback.
	 */
	Audio263654StreamInfoCallback(Audio263654 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(final StreamMetadata metadata) {
		// The item passed is the one captured at construction, so a result arriving after playback
		// moved on is still paired with the track that was asked about.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(final String streamUri, final int code) {
		// Only a bad page or an HTTP error keeps the stream's URL in lastBadHtml. Other codes leave
		// the previously stored value in place.
		switch (code) {
			case HtmlTrackInfoTask.ERROR_BAD_PAGE:
			case HtmlTrackInfoTask.ERROR_HTTP:
				// Record the stream whose page we didn't use
				outer.lastBadHtml = streamUri;
				break;
			default:
				break;
		}
	}

}
