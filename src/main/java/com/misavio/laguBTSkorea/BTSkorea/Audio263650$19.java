package com.misavio.laguBTSkorea.BTSkorea;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Audio263650$19
    implements Runnable
{

    final Audio263650 this$0;

    Audio263650$19(Audio263650 audio263650)
    {
        this$0 = audio263650;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
