/*
 * Runnable bound to an Audio372141 activity. run() removes the track progress dialog and then
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.widget.Toast;

/**
 * Notifies the user that retrieving the track info failed.
 */
final class Audio372141_ReportTrackInfoFailure
		implements
		Runnable {
	/**
	 * The runnable keeps the activity reachable until it runs.
	 */
	final Audio372141 activity;

	Audio372141_ReportTrackInfoFailure(Audio372141 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the failure is reported.
		activity.removeDialog(Audio372141.DIALOG_TRACK_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
