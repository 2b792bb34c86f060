package com.misavio.laguBTSkorea.BTSkorea;

//
// Anonymous Class.
//
final class Audio263653$16 implements HtmlTrackInfoTask.LoadCallback {
    final Audio263653 this$0; 
    final AudioItem item; 
    
    Audio263653$16(Audio263653 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata)
    {
        this$0.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are
        // ignored.
        switch(errorCode) {
        case -3:
        case -1:
            this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
