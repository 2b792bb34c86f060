/*
 * Runnable that fills the activity's shared track-info fields for one captured item and opens
 * dialog 2. On the way it calls hideRefreshAction, resetTrackInfoViews and refreshAdapter.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio263653ShowItemInfo implements Runnable {
    final Audio263653 activity;
    final AudioItem item;

    Audio263653ShowItemInfo(Audio263653 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	// Shows the same dialog as the track-info callback. Artist, album, year and shoutcast are
    	// always empty, and the title and description come from the item.
    	activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // refreshAdapter() runs only after all six fields are set, so whatever it reads already
        // holds this item's values and not those of an earlier lookup.
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
