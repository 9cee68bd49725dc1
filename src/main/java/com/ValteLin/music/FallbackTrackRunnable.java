package com.ValteLin.music;

/**
 * Shows the track info dialog with only the item's title and description when no track details are available.
 */
final class FallbackTrackRunnable implements Runnable {
	final Audio589924 owner;
	final AudioItem item;

	FallbackTrackRunnable(final Audio589924 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio589924.TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM);
		owner.resetTrackInfoState();
		// Display preparation runs before the fields are filled here, unlike in TrackInfoListener.
		owner.prepareTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio589924.TRACK_INFO_DIALOG);
	}
}
