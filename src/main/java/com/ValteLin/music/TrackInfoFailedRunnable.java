package com.ValteLin.music;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports by a long toast that track info could not be obtained.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio589924 owner;

	TrackInfoFailedRunnable(final Audio589924 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio589924.TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
