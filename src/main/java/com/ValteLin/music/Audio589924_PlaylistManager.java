package com.ValteLin.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ValteLin.music.Playlist.PlaylistExpander;
import com.ValteLin.music.Playlist.PlaylistExpander.ExpanderState;
import com.ValteLin.music.Playlist.PlaylistLoader;
import com.ValteLin.music.Playlist.PlaylistLoader.State;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the results through
 * local broadcasts.
 */
public class Audio589924_PlaylistManager extends IntentService {
	/**
	 * Mirrored into shared preferences by setStatus, so other components read it through
	 * getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;

	/**
	 * Broadcast sent when loading, expanding or saving a playlist fails or is cancelled. It
	 * carries {@link #EXTRA_STATUS} and, when known, {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String ACTION_ERROR =
			"com.ValteLin.music.Audio589924.PlaylistManager.broadcast.ERROR";
	/**
	 * Broadcast sent when a playlist was loaded. It carries {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast sent when a playlist was not loaded. It carries {@link #EXTRA_STATUS} and
	 * {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist was saved. It carries {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			"com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when the compact track data of the current <code>Playlist</code> was
	 * expanded into a new <code>Playlist</code>. It carries {@link #EXTRA_PLAYLIST_ID} with the
	 * ID of the new <code>Playlist</code>.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Tells the <code>Audio589924_PlaylistManager</code> to load an existing play list.
	 */
	private static final String ACTION_LOAD =
			"com.ValteLin.music.Audio589924.PlaylistManager.action.LOAD";
	/**
	 * Tells the <code>Audio589924_PlaylistManager</code> to expand compact track data in the
	 * current <code>Playlist</code>.
	 */
	private static final String ACTION_EXPAND =
			"com.ValteLin.music.Audio589924.PlaylistManager.action.EXPAND";
	/**
	 * Tells the <code>Audio589924_PlaylistManager</code> to save a play list.
	 */
	private static final String ACTION_SAVE =
			"com.ValteLin.music.Audio589924.PlaylistManager.action.SAVE";
	/**
	 * Tells the <code>Audio589924_PlaylistManager</code> to cancel the running work.
	 */
	private static final String ACTION_CANCEL =
			"com.ValteLin.music.Audio589924.PlaylistManager.action.CANCEL";

	/**
	 * Default maximum age of a loaded <code>Playlist</code> (24 hours in msec). A positive
	 * {@link #EXTRA_MAX_AGE_MILLISECS} replaces it; a value of <code>0</code> disables the age
	 * check.
	 */
	static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * An <code>Intent</code> "extra" key for the name of a playlist file; stored as a
	 * <code>String</code>.
	 */
	private static final String EXTRA_FILENAME =
			"com.ValteLin.music.PlaylistManager.extra.FILENAME";
	/**
	 * An <code>Intent</code> "extra" key for the identifier of a <code>Playlist</code>; stored as
	 * a <code>String</code>.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.ValteLin.music.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * An <code>Intent</code> "extra" key for the current status; stored as a <code>String</code>
	 * which is the name of a member of the <code>PlaylistStatus</code> enum.
	 */
	private static final String EXTRA_STATUS =
			"com.ValteLin.music.PlaylistManager.extra.STATUS";
	/**
	 * An <code>Intent</code> "extra" key for the maximum age of a loaded
	 * <code>Playlist</code>; stored as a <code>long</code>.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ValteLin.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource IDs of string arrays for expansion; a missing extra gives 0.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.ValteLin.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ValteLin.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ValteLin.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ValteLin.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ValteLin.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILE =
			"com.ValteLin.music.Audio589924.PlaylistManager";

	/**
	 * A maximum age of 0 disables the age check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio589924_PlaylistManager.ACTION_LOAD, null, context
				, Audio589924_PlaylistManager.class);
		intent.putExtra(Audio589924_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio589924_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio589924_PlaylistManager() {
		super("Audio589924_PlaylistManager");
	}

	/**
	 * Loads the <code>Playlist</code> from the supplied file name.
	 * 
	 * @return the completed <code>Playlist</code> if it loads successfully, null otherwise
	 */
	private Playlist loadPlaylist(final String fName, final long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long time = System.currentTimeMillis();
				loader.load(this, fName);
				// Returns null without setting a status when the loader was cancelled or failed
				// here, so the status stays LOADING.
				if (loader.isCancelled() || loader.state == State.FAILED)
					return newPlaylist;
				final long age = time - loader.timestamp;
				if (maxAgeMillis > 0) {
					// A negative age means the timestamp lies in the future and also counts as
					// stale.
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

				}
				newPlaylist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				// The status is FRESH before the audio service hears of the new playlist.
				AudioService.onPlaylistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS"
						, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.ValteLin.music.Audio589924.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fName) {
		// A null or empty name skips saving and falls through to ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && fName != null && !"".equals(fName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				Intent broadcast;
				loader.state = State.RUNNING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(fName, MODE_PRIVATE)));
					loader.write(dos);
					loader.state = State.DONE;
				} catch (IOException e) {
					loader.state = State.FAILED;
					throw e;
				} finally {
					// close runs even when flush throws, so the file is not left open.
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fName, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				ed.commit();
			}
		}
	}

	private void broadcastError(final String fName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must set the status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fName != null)
			broadcast.putExtra(EXTRA_FILENAME, fName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well as busy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets a reference to a local broadcast manager, needed for sending messages to other
	 * components within this app.
	 * 
	 * @see android.support.v4.content.LocalBroadcastManager
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so a partial write is not abandoned.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == State.PENDING || loader.state == State.RUNNING)) {
			loader.state = State.CANCELLED;
		}
		if (expander != null && (expander.state == ExpanderState.PENDING
				|| expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; cancellation arrives via onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Intent broadcast;
				String fname = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
						, Audio589924_PlaylistManager.MAX_AGE_MILLISECS);
				if (fname == null || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					Playlist playlist = loadPlaylist(fname, maxAgeMillis);
					// Checked after loading so a cancel during the load reports CANCELLED_LOADING
					// instead of a result.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
						return;
					}
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before listeners hear of the load.
						Audio589924_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, fname);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fname);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio589924_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String id = playlist.playlistId;
					Playlist newPlaylist = null;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name is null, not empty, so it still passes this check.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(playlist.playlistId, playlist.name);
								if (expander != null) try {
									// getStringArray throws if an ID is 0 or does not name a
									// string array; newPlaylist then stays null: ERROR_EXPANDING.
									final String[] fnames = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descs = res.getStringArray(descrResID);
									final String[] types = res.getStringArray(typesResID);
									expander.files = playlist.filesList;
									expander.descriptions = playlist.descriptionsList;
									expander.titles = playlist.titlesList;
									expander.trackTypes = playlist.trackTypesList;
									newPlaylist = expander.expand(fnames, titles, descs, types)
											.build();
								} catch (Resources.NotFoundException e) {
								}
							}
						}
					}
					// A cancel during expansion overrides any result, and the new playlist is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is given the old playlist, before the new one becomes
						// current.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio589924_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so listeners see that
						// before SAVED or an error.
						if (save)
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio589924_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// Real cancellation is done in onStartCommand; this intent only drains the queue.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled on the calling thread, since a queued intent would wait behind the running
			// work.
			if (Audio589924_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
