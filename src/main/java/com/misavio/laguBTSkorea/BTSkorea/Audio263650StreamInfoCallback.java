/*
 * Receives the outcome of an HtmlTrackInfoTask for one audio item. Parsed StreamMetadata goes to
 * the activity's showTrackInfo together with that item, and an error only records the failing
 * stream URL.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Load callback that passes a result to showTrackInfo and keeps the URL of a stream whose page failed.
 */
final class Audio263650StreamInfoCallback
    implements HtmlTrackInfoTask.LoadCallback
{

    final AudioItem item;
    final Audio263650 activity;

    Audio263650StreamInfoCallback(Audio263650 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String streamUri, int code)
    {
        // Only a bad page or an HTTP error stores the URL in lastErrorHtml. Other codes are ignored.
        switch (code)
        {
        case HtmlTrackInfoTask.ERROR_BAD_PAGE:
        case HtmlTrackInfoTask.ERROR_HTTP:
            activity.lastErrorHtml = streamUri;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // The item passed is the one captured at construction, so a result that arrives late is
        // still paired with the track it was requested for.
        activity.showTrackInfo(item, metadata);
    }
}
