package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Load callback that passes a result to showTrackInfo and keeps the page of some errors.
 */
final class Audio263650$16
    implements HtmlTrackInfoTask.LoadCallback
{

    final AudioItem audioItem1;
    final Audio263650 this$0;

    Audio263650$16(Audio263650 audio263650, AudioItem audioitem)
    {
        this$0 = audio263650;
        audioItem1 = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML in lastErrorHtml. Other codes are ignored.
        switch (code)
        {
        case -3:
        case -1:
            this$0.lastErrorHtml = html;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        this$0.showTrackInfo(audioItem1, streammetadata);
    }
}
