/*
 * Runnable bound to an Audio372144 activity. run() removes the dialog with id 3 and then shows a
 * long toast saying the track info could not be retrieved.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.widget.Toast;

/**
 * Notifies the user that retrieving the track info failed.
 */
final class Audio372144_ReportTrackInfoFailure
		implements
		Runnable {
	final Audio372144 activity;

	Audio372144_ReportTrackInfoFailure(Audio372144 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
