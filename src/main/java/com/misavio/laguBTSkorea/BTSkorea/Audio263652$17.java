package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Fills the track-info fields from a lookup, dismisses dialog 3, then shows dialog 2.
 */
final class Audio263652$17
    implements TrackInfoCallback
{

    final AudioItem audioItem1;
    final Audio263652 this$0;

    Audio263652$17(Audio263652 audio263652, AudioItem audioitem)
    {
        this$0 = audio263652;
        audioItem1 = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.trackInfoTitle = audioItem1.title;
        if (trackinfo != null)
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
        // Title and description always come from the audio item, not from the lookup.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem1.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.restartProgressUpdater();
        this$0.showDialog(2);
    }
}
