package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Receives the results of loading the track info page for an audio stream.
 */
final class Audio372141$16
		implements
		HtmlLoadTask.Listener {
	
	final Audio372141 this$0;
	final AudioItem val$item;

	Audio372141$16(Audio372141 audio, AudioItem audiostream) {
		this$0 = audio;
		val$item = audiostream;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		Audio372141.showTrackInfo(this$0, val$item, trackInfo);
	}

	@Override
	public final void onLoadFailed(String html, int reason) {
		// Reasons -1 and -3 keep the failing html in mLastBadHtml. Reason -2 and any other code
		// leave mLastBadHtml untouched.
		switch(reason) {
            case -1:
				this$0.mLastBadHtml = html;
				break;
           
			case -2:
                break;
            case -3:
        	    this$0.mLastBadHtml = html;
                break;
		}

	}
}
