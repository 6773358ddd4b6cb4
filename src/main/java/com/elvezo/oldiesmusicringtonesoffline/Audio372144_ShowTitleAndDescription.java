/*
 * Runnable that shows Audio372144's track dialog (id 2) using only the AudioItem's title and
 * description. The artist, album, year and shoutcast fields are set to empty strings.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog with only the audio stream's title and description.
 */
final class Audio372144_ShowTitleAndDescription
		implements
		Runnable {
	final Audio372144 activity;
	final AudioItem item;

	Audio372144_ShowTitleAndDescription(Audio372144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio372144.clearTrackState(activity);
		// Here prepareTrackDialog runs before the fields are filled, whereas
		// Audio372144_TrackInfoReceiver calls it after updateTrackViews.
		Audio372144.prepareTrackDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		// The flag is set before showDialog, so it is already true when the dialog is created.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
