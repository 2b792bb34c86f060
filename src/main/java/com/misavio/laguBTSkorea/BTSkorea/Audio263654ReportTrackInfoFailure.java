/*
 * Runs after a failed lookup to close dialog 3 and show a long unable_to_get_track_info toast. The
 * play update timer is neither cancelled nor restarted here.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.widget.Toast;

/**
 * Runnable telling the user that the track info could not be loaded.
 */
final class Audio263654ReportTrackInfoFailure implements Runnable {
	final Audio263654 outer;
	Audio263654ReportTrackInfoFailure(Audio263654 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		// Dismiss the looking up track info dialog
        outer.removeDialog(3);
        // Only the lookup dialog is dismissed here. No track info fields change and the info
        // dialog is not shown.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}

}
