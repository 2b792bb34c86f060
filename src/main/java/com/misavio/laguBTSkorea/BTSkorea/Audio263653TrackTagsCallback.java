/*
 * Receives the TrackInfo of a tag lookup for the captured item, copies it into the activity's
 * shared track-info fields, and opens dialog 2. The title and description always come from the
 * item, so only artist, album and year depend on the lookup.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Fills the track-info fields from a lookup, dismisses dialog 3, then shows dialog 2.
 */
final class Audio263653TrackTagsCallback implements TrackInfoCallback {
    final Audio263653 activity;
    final AudioItem item;

    Audio263653TrackTagsCallback(Audio263653 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	// Dialog 3 is removed before dialog 2 is shown.
    	activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        // Always cleared, since TrackInfo supplies no value for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        // Unlike the item-only path, resetTrackInfoViews runs here after the fields and
        // showingTrackInfo are set, not before them.
        activity.resetTrackInfoViews();
        activity.showDialog(2);
    }
}
