/*
 * TrackInfoCallback for Audio372141. When a lookup finishes, it copies the item's title and
 * description and the returned artist, album and year into the activity's track fields. It then
 * refreshes the views and shows DIALOG_TRACK_INFO.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog once the track info for an audio stream has been retrieved.
 */
final class Audio372141_TrackInfoReceiver
		implements
		TrackInfoCallback {
	final Audio372141 activity;
	final AudioItem item;

	Audio372141_TrackInfoReceiver(Audio372141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed and the old track state is cleared first, so nothing from an
		// earlier track remains.
		activity.removeDialog(Audio372141.DIALOG_TRACK_PROGRESS);
		Audio372141.clearTrackState(activity);
		// The title always comes from the item and never from trackInfo.
		activity.mTrackTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			activity.mTrackArtist = trackInfo.artist;
			activity.mTrackAlbum = trackInfo.album;
			activity.mTrackYear = trackInfo.year;
		}
		else {
			activity.mTrackArtist = "";
			activity.mTrackAlbum = "";
			activity.mTrackYear = "";
		}
        // The shoutcast text is always emptied on this path, whatever the lookup returned.
        activity.mTrackShoutcast = "";
		activity.mTrackDescription = item.description;
		activity.updateTrackViews();
		// The flag is set before showDialog, so the dialog's creation callbacks already see it as
		// true.
		activity.mShowingTrackInfo = true;
		// The views are updated before the dialog is prepared and shown.
		Audio372141.prepareTrackDialog(activity);
		activity.showDialog(Audio372141.DIALOG_TRACK_INFO);
	}
}
