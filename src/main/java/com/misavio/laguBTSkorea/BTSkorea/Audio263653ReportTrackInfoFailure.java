/*
 * Runnable run when a track-info lookup fails. It changes no track-info field and leaves
 * showingTrackInfo alone, so dialog 2 stays closed and only the long unable_to_get_track_info
 * toast is shown.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Audio263653ReportTrackInfoFailure implements Runnable {
    final Audio263653 activity;

    Audio263653ReportTrackInfoFailure(Audio263653 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
