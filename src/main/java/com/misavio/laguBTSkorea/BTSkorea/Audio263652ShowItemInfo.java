/*
 * Runnable used when only the item's own data is shown. It removes dialog 3, ends the lookup,
 * restarts the progress updater, fills the activity's shared track-info fields from the item
 * alone, and then opens dialog 2.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio263652ShowItemInfo
    implements Runnable
{

    final AudioItem item;
    final Audio263652 activity;

    Audio263652ShowItemInfo(Audio263652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.restartProgressUpdater();
        activity.trackInfoTitle = item.title;
        // These fields are cleared so values from an earlier lookup are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so code that runs while dialog 2 is created
        // already sees it true.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
