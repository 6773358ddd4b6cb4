package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog with only the audio stream's title and description.
 */
final class Audio372144$18
		implements
		Runnable {
	final Audio372144 this$0;
	final AudioItem val$item;

	Audio372144$18(Audio372144 audio, AudioItem audiostream) {
		this$0 = audio;
		val$item = audiostream;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio372144.clearTrackState(this$0);
		Audio372144.prepareTrackDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio372144.updateTrackViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
