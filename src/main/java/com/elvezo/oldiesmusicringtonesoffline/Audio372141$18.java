package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog with only the audio stream's title and description.
 */
final class Audio372141$18
		implements
		Runnable {
	final Audio372141 this$0;
	final AudioItem val$item;

	Audio372141$18(Audio372141 audio, AudioItem audiostream) {
		this$0 = audio;
		val$item = audiostream;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio372141.clearTrackState(this$0);
		// Here the dialog is prepared before the fields are filled, unlike the metadata callback.
		Audio372141.prepareTrackDialog(this$0);
		this$0.mTrackTitle = val$item.title;
		// On this path only the title and description come from the stream.
		this$0.mTrackArtist = "";
		this$0.mTrackAlbum = "";
		this$0.mTrackYear = "";
		this$0.mTrackShoutcast = "";
		this$0.mTrackDescription = val$item.description;
		Audio372141.updateTrackViews(this$0);
		this$0.mShowingTrackInfo = true;
		this$0.showDialog(2);
	}
}
