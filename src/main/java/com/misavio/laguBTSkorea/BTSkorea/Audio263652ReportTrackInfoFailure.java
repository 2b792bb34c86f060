/*
 * Runnable posted when a lookup fails: it removes dialog 3 and shows the error toast, leaving
 * every track-info field and showingTrackInfo unchanged.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Audio263652ReportTrackInfoFailure
    implements Runnable
{

    final Audio263652 activity;

    Audio263652ReportTrackInfoFailure(Audio263652 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
