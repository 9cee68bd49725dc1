package com.ValteLin.music;

/**
 * Fills the owner's track info fields from a lookup result and shows the track info dialog in
 * place of the progress dialog.
 */
final class TrackInfoListener implements TrackInfoCallback {
	final Audio589924 owner;
	final AudioItem item;

	TrackInfoListener(final Audio589924 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfoReady(final TrackInfo trackInfo) {
		owner.removeDialog(Audio589924.TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than keeping old values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();
		owner.showDialog(Audio589924.TRACK_INFO_DIALOG);
	}
}
