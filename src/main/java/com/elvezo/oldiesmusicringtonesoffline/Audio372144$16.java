package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Receives the results of loading the track info page for an audio stream.
 */
final class Audio372144$16
		implements
		HtmlLoadTask.Listener {
	
	final Audio372144 this$0;
	final AudioItem val$item;

	Audio372144$16(Audio372144 audio, AudioItem audiostream) {
		this$0 = audio;
		val$item = audiostream;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		Audio372144.showTrackInfo(this$0, val$item, trackInfo);
	}

	@Override
	public final void onLoadFailed(String html, int reason) {
		switch(reason) {
            case -1:
				this$0.lastHtml = html;
				break;
           
			case -2:
                break;
            case -3:
        	    this$0.lastHtml = html;
                break;
		}

	}
}
