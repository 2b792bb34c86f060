package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio263652$18
    implements Runnable
{

    final AudioItem audioItem1;
    final Audio263652 this$0;

    Audio263652$18(Audio263652 audio263652, AudioItem audioitem)
    {
        this$0 = audio263652;
        audioItem1 = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.restartProgressUpdater();
        this$0.trackInfoTitle = audioItem1.title;
        // These fields are cleared so values from an earlier lookup are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem1.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
