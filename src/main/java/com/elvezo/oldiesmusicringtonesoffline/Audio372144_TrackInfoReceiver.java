/*
 * TrackInfoCallback bound to an Audio372144 activity and one AudioItem. onTrackInfo removes dialog
 * 3, clears the old track state and fills the fields from the item and the result. It then updates
 * the views and shows dialog 2.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Shows the track info dialog once the track info for an audio stream has been retrieved.
 */
final class Audio372144_TrackInfoReceiver
		implements
		TrackInfoCallback {
	final Audio372144 activity;
	final AudioItem item;

	Audio372144_TrackInfoReceiver(Audio372144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio372144.clearTrackState(activity);
		activity.trackInfoTitle = item.title;
		// When the lookup returned nothing, artist, album and year become empty strings and the
		// dialog is still shown.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
        // The title and description always come from the item, and shoutcast is always emptied.
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		activity.showingTrackInfo = true;
		Audio372144.prepareTrackDialog(activity);
		activity.showDialog(2);
	}
}
