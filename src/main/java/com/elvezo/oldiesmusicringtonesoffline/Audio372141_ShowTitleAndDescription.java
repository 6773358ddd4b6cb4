/*
 * Runnable that fills Audio372141's track fields from the AudioItem alone, without fetched
 * metadata, then refreshes the track views and shows DIALOG_TRACK_INFO.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog with only the audio stream's title and description.
 */
final class Audio372141_ShowTitleAndDescription
		implements
		Runnable {
	final Audio372141 activity;
	final AudioItem item;

	Audio372141_ShowTitleAndDescription(Audio372141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio372141.DIALOG_TRACK_PROGRESS);
		// Clearing first drops any state left by a previous track before the fields are
		// reassigned.
		Audio372141.clearTrackState(activity);
		// Here the dialog is prepared before the fields are filled, unlike the metadata callback.
		Audio372141.prepareTrackDialog(activity);
		activity.mTrackTitle = item.title;
		// On this path only the title and description come from the stream.
		activity.mTrackArtist = "";
		activity.mTrackAlbum = "";
		activity.mTrackYear = "";
		activity.mTrackShoutcast = "";
		activity.mTrackDescription = item.description;
		activity.updateTrackViews();
		// The flag is set before showDialog, so it is already true when the dialog's creation
		// callbacks run.
		activity.mShowingTrackInfo = true;
		activity.showDialog(Audio372141.DIALOG_TRACK_INFO);
	}
}
