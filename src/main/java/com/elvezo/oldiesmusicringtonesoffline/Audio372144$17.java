package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog once the track info for an audio stream has been retrieved.
 */
final class Audio372144$17
		implements
		TrackInfoCallback {
	final Audio372144 this$0;
	final AudioItem val$item;

	Audio372144$17(Audio372144 audio, AudioItem audiostream) {
		this$0 = audio;
		val$item = audiostream;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio372144.clearTrackState(this$0);
		this$0.trackInfoTitle = val$item.title;
		if(trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio372144.updateTrackViews(this$0);
		this$0.showingTrackInfo = true;
		Audio372144.prepareTrackDialog(this$0);
		this$0.showDialog(2);
	}
}
