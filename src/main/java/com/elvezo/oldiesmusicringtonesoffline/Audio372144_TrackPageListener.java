/*
 * HtmlLoadTask.Listener for an Audio372144 activity. Metadata goes to showTrackInfo with the
 * captured item, and a failed load stores its html in lastHtml only for reasons -1 and -3.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Receives the results of loading the track info page for an audio stream.
 */
final class Audio372144_TrackPageListener
		implements
		HtmlLoadTask.Listener {
	
	final Audio372144 activity;
	final AudioItem item;

	Audio372144_TrackPageListener(Audio372144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String html, int reason) {
		// Reason -2 and any unlisted code leave lastHtml as it was.
		switch(reason) {
            case -1:
				activity.lastHtml = html;
				break;
           
			case -2:
                break;
            case -3:
        	    activity.lastHtml = html;
                break;
		}

	}
}
