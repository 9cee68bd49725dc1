/*
 * Relays a metadata lookup for one item to its owner: a loaded result opens the track info, and
 * error codes -3 and -1 record the failing URL on the owner.
 */
package com.ValteLin.music;

/**
 * Forwards stream metadata results to the owner for the given item.
 */
final class MetadataLoadListener implements TrackMetadataLoader.MetadataCallback {
	final Audio589924 owner;
	final AudioItem item;

	MetadataLoadListener(final Audio589924 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String url, int errorNo) {
		switch (errorNo) {
			case -3:
			case -1:
				owner.lastFailedUrl = url;
				break;
		}
	}
}
