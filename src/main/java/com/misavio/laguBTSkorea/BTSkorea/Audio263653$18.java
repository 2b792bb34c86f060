package com.misavio.laguBTSkorea.BTSkorea;

//
// Anonymous Class.
//
final class Audio263653$18 implements Runnable {
    final Audio263653 this$0;
    final AudioItem item; 
    
    Audio263653$18(Audio263653 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	// Shows the same dialog as the track-info callback. Artist, album, year and shoutcast are
    	// always empty, and the title and description come from the item.
    	this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
