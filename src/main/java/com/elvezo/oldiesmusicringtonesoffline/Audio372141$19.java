package com.elvezo.oldiesmusicringtonesoffline;

import android.widget.Toast;

/**
 * Notifies the user that retrieving the track info failed.
 */
final class Audio372141$19
		implements
		Runnable {
	final Audio372141 this$0;

	Audio372141$19(Audio372141 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure is reported.
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
