package com.ValteLin.music;

/**
 * Forwards playlist metadata results to the owner for the given item.
 */
final class PlaylistLoadListener implements TrackMetadataLoader.PlaylistCallback {
	final Audio589924 owner;
	final AudioItem item;

	PlaylistLoadListener(final Audio589924 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadError(String url, int errorNo) {
		// Only error codes -3 and -1 record the URL; every other code is ignored.
		switch (errorNo) {
			case -3:
			case -1:
				owner.lastFailedUrl = url;
				break;
		}
	}
}
