package com.ValteLin.music;

import android.os.AsyncTask;

/**
 * A track info lookup run in the background. Audio589924 keeps the one under way so that it can
 * cancel it when the progress dialog is cancelled or the activity goes away.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
