package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog once the track info for an audio stream has been retrieved.
 */
final class Audio372141$17
		implements
		TrackInfoCallback {
	final Audio372141 this$0;
	final AudioItem val$item;

	Audio372141$17(Audio372141 audio, AudioItem audiostream) {
		this$0 = audio;
		val$item = audiostream;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the old track state is cleared first, so nothing from an earlier
		// track remains.
		this$0.removeDialog(3);
		Audio372141.clearTrackState(this$0);
		this$0.mTrackTitle = val$item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			this$0.mTrackArtist = trackInfo.artist;
			this$0.mTrackAlbum = trackInfo.album;
			this$0.mTrackYear = trackInfo.year;
		}
		else {
			this$0.mTrackArtist = "";
			this$0.mTrackAlbum = "";
			this$0.mTrackYear = "";
		}
        this$0.mTrackShoutcast = "";
		this$0.mTrackDescription = val$item.description;
		Audio372141.updateTrackViews(this$0);
		this$0.mShowingTrackInfo = true;
		// The views are updated before the dialog is prepared and shown.
		Audio372141.prepareTrackDialog(this$0);
		this$0.showDialog(2);
	}
}
