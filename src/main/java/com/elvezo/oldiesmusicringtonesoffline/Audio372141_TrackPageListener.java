/*
 * HtmlLoadTask.Listener bound to one Audio372141 activity and one AudioItem. Parsed metadata goes
 * to showTrackInfo together with that item, and some failures keep their html on the activity.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Receives the results of loading the track info page for an audio stream.
 */
final class Audio372141_TrackPageListener
		implements
		HtmlLoadTask.Listener {
	
	final Audio372141 activity;
	final AudioItem item;

	Audio372141_TrackPageListener(Audio372141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item captured at construction is passed, not whichever item the activity holds now.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String html, int reason) {
		// Reasons -1 and -3 keep the failing html in mLastBadHtml. Reason -2 and any other code
		// leave mLastBadHtml untouched.
		switch(reason) {
            case -1:
				activity.mLastBadHtml = html;
				break;
           
			case -2:
                break;
            case -3:
        	    activity.mLastBadHtml = html;
                break;
		}

	}
}
