package com.elvezo.oldiesmusicringtonesoffline;

import android.widget.Toast;

/**
 * Notifies the user that retrieving the track info failed.
 */
final class Audio372144$19
		implements
		Runnable {
	final Audio372144 this$0;

	Audio372144$19(Audio372144 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
