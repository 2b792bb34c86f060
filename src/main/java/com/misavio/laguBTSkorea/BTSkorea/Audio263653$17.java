package com.misavio.laguBTSkorea.BTSkorea;

//
// Anonymous Class.
//
final class Audio263653$17 implements TrackInfoCallback {
    final Audio263653 this$0;
    final AudioItem item; 
    
    Audio263653$17(Audio263653 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	// Dialog 3 is removed before dialog 2 is shown.
    	this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        // Always cleared, since TrackInfo supplies no value for it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshAdapter();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoViews();
        this$0.showDialog(2);
    }
}
