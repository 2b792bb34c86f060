package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Callback for loading the stream metadata of an audio item.
 */
final class Audio263654$16 implements HtmlTrackInfoTask.LoadCallback {
	final Audio263654 outer;
	final/**
	 * The audio item the metadata is loaded for.
	 */
	AudioItem item;
	/**
	 * Create the callback.
	 */
	 Audio263654$16(
	        Audio263654 audio263654, AudioItem audioItem) {
	    this.outer = audio263654;
	     this.item = audioItem;
 }

	@Override
	public void onResult(final StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(final String bad_html, final int problem) {
		// Only problem codes -3 and -1 keep the rejected HTML in lastBadHtml. Other codes leave
		// the previously stored value in place.
		switch (problem) {
			case -3:
			case -1:
				// Record the HTML that we didn't use
				outer.lastBadHtml = bad_html;
				break;
			default:
				break;
		}
	}

}
