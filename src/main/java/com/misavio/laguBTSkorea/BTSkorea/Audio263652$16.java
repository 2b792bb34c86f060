package com.misavio.laguBTSkorea.BTSkorea;

/**
 * Load callback that passes a result to displayTrackInfo and keeps the page of some errors.
 */
final class Audio263652$16
    implements HtmlTrackInfoTask.LoadCallback
{

    final AudioItem audioItem1;
    final Audio263652 this$0;

    Audio263652$16(Audio263652 audio263652, AudioItem audioitem)
    {
        this$0 = audio263652;
        audioItem1 = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Other codes are ignored.
        switch (code)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        this$0.displayTrackInfo(audioItem1, streammetadata);
    }
}
