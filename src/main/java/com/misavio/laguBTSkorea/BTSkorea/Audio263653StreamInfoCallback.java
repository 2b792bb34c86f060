/*
 * Connects an HtmlTrackInfoTask to the activity for one audio item. A parsed result is forwarded
 * with the item to showTrackInfo, and onError changes nothing except lastBadHtml.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Load callback that passes a result to showTrackInfo and keeps the URL of a stream whose page failed.
 */
final class Audio263653StreamInfoCallback implements HtmlTrackInfoTask.LoadCallback {
    final Audio263653 activity;
    final AudioItem item;

    Audio263653StreamInfoCallback(Audio263653 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // The captured item is passed, not the activity's current one, so a late result stays tied
        // to the track it was asked about.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // Only a bad page or an HTTP error keeps the URL in lastBadHtml. All other codes are
        // ignored.
        switch(errorCode) {
        case HtmlTrackInfoTask.ERROR_BAD_PAGE:
        case HtmlTrackInfoTask.ERROR_HTTP:
            activity.lastBadHtml = streamUri;
            break;
        default:
            break;
        }
    }
}
