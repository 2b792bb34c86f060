/*
 * Receives a TrackInfo from a tag lookup and writes it into the activity's shared track-info
 * fields before dialog 2 is shown. A null result counts as "no tags", so the dialog still opens
 * with empty artist, album and year. Stale values from an earlier lookup never survive, because
 * every field is overwritten on both branches.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Fills the track-info fields from a lookup, dismisses dialog 3, then shows dialog 2.
 */
final class Audio263650TrackTagsCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio263650 activity;

    Audio263650TrackTagsCallback(Audio263650 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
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
        // Title and description always come from the audio item, not from the lookup.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Unlike the item-only path, the seek-bar updater restarts only after the fields and
        // showingTrackInfo are set, not right after the lookup ends.
        activity.restartSeekBarUpdater();
        activity.showDialog(2);
    }
}
