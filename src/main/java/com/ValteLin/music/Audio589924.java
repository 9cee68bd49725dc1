/*
 * Runs an audio playlist screen. It builds a playlist from resource arrays or gets one from a
 * separate playlist manager service, shows it in a RecyclerView, and sends play, pause, stop,
 * skip, seek and mode changes to a bound AudioService as start intents. onStart binds the player
 * and cache services and registers local receivers for player, ringtone and playlist-manager
 * broadcasts; onStop saves the playlist and undoes all of it. Each loaded or expanded playlist is
 * merged into the player so the current track survives, and shuffle and repeat modes persist in
 * shared preferences.
 */
package com.ValteLin.music;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the whole control bar and both callbacks of
 * TrackListAdapter, so row taps and context-menu builds come back here; menu item ids carry the
 * track index and group ids carry the action.
 */
public class Audio589924 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Ids for managed dialogs. Showing TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM starts the lookup
     * in onPrepareDialog, and TRACK_INFO_DIALOG shows the result once showTrackInfo has filled the
     * trackInfo fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM = 3;
    /**
     * These three codes serve twice: as runtime-permission request codes, and as the request type
     * that setSoundAfterPermission and onRequestPermissionsResult map to a RingtoneManager type (1
     * ringtone, 2 notification, 3 alarm).
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult cannot confuse it with a runtime-permission request.
     */
    private static final int PERMISSIONS_REQUEST_SET_WRITE_SETTINGS = 50;

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private MenuItem refreshItem;

    private Toast toast = null;

    /**
     * Both tints start as the same translucent near-white; applyThemeColors replaces normalTint
     * from the toolbar theme or swatch text colour and derives inactiveTint from it.
     */
    private int normalTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private int swatchColor;

    /**
     * serviceBound becomes true in onServiceConnected and serviceBinding covers the gap between
     * bindService and that callback, so onStart and playTrack do not bind twice; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context-menu actions; onCreateTrackMenu adds an item only when its
     * switch is on and onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack holds the launch intent's "AutoPlayTrack" index, -1 for none, and is consumed
     * once the service and playlist are both ready; pendingItemId and pendingRequestType remember
     * a sound request across permission dialogs, -1 meaning nothing is pending.
     */
    private int autoPlayTrack = -1;
    private int pendingItemId = -1;
    private int pendingRequestType = -1;
    private int displayRotation = -1;

    /**
     * State of the track info dialog, written to the saved-instance bundle so an open dialog and
     * its scroll offset come back after a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * The url whose live metadata lookup last failed; isNewFailure skips a new lookup for it.
     * Being volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastFailedUrl;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    int activityIndex = -1;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread; track info results are posted here before touching dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589924_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one track. With a title, any non-empty artist, album and year
     * follow it in parentheses joined by ", ": title "Song", artist "A", year "1999" and no album
     * gives "Song (A, 1999)". A subtitled item also gets its url after a space. Without a title,
     * the url alone is used. The result is put into the listening_to format string, so the return
     * is that formatted text even when nothing was found.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean artistOK = (artist != null && artist.length() > 0);
            boolean albumOK = (album != null && album.length() > 0);
            boolean yearOK = (year != null && year.length() > 0);

            if (artistOK || albumOK || yearOK) {
                StringBuilder sb = new StringBuilder(item.title);
                sb.append(" (");

                if (artistOK) {
                    sb.append(artist);

                    if (albumOK) {
                        sb.append(", ");
                        sb.append(album);
                    }

                    if (yearOK) {
                        sb.append(", ");
                        sb.append(year);
                    }
                } else if (albumOK) {
                    sb.append(album);

                    if (yearOK) {
                        sb.append(", ");
                        sb.append(year);
                    }
                } else if (yearOK) {
                    sb.append(year);
                }

                sb.append(")");
                trackTitle = sb.toString();
            } else {
                trackTitle = item.title;
            }

            // hasSubtitle adds the url after whatever title text was built; the space is added
            // only when there is text before it.
            if (item.hasSubtitle()) {
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }
                trackTitle = trackTitle + item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackTitle = item.url;
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * False for a null url; true only when the url differs from the last one that failed, so a
     * repeat lookup of a failed stream is skipped.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Builds a simple OK/Cancel dialog; both buttons reach clickListener, which tells them apart
     * by the which argument, and a back-press or outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button shares the click listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only API 23 and
     * up ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Dispatches every control-bar button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // The service is handed this activity's playlist before the play action, so pressing
            // play takes playback over from whatever list it held; the index is the playlist's
            // current one, or 0 with no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.ValteLin.music.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
                intent.putExtra("com.ValteLin.music.extra.PLAYER_TYPE", 0);

                startService(intent);

                // Results of these two calls are not used here.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it steps tracks itself; otherwise only the
            // local cursor moves and the list is redrawn so the highlighted row follows it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle is a two-way toggle; any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
            // announced by a toast through setRepeatMode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, names no row and is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Registered only between onStart and onStop. Every broadcast is dropped unless the service is
     * playing this activity's playlist, so playback from another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ValteLin.music.broadcast.STATE_CHANGED".equals(action)) {
                // Player state has changed
                String stateName = intent.getStringExtra("com.ValteLin.music.extra.STATE");

                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no-track
                        // placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the service's title is shown and the bar shows pause at
                    // position zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause leaves the position label blinking until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValteLin.music.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position has changed
                if (seekBar != null) {
                    // The position is in milliseconds, the same scale as the seek bar maximum set
                    // from getDuration in refreshPlayerUi.
                    int seekPositionMs = intent.getIntExtra("com.ValteLin.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPositionMs);
                    setCurrentTimeText(TimeFormat.format(seekPositionMs));
                }
            } else if ("com.ValteLin.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Stream track title has changed
                String trackTitle = intent.getStringExtra("com.ValteLin.music.extra.NOW_PLAYING_TEXT");

                // Empty stream text shows the no-track placeholder. Non-empty text that arrives
                // while the service is stopped and the title shows something other than the
                // placeholder clears the title to empty text.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.ValteLin.music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.ValteLin.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValteLin.music.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValteLin.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValteLin.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service: LOADED and EXPANDED swap in its current
     * playlist, NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because afterwards the field points to
                // the new object. With no service it is false; when the service holds no playlist
                // it stays true, so the new list is handed over below.
                boolean oldIsActive = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    oldIsActive = false;
                }

                // Read before the swap and copied onto the loaded playlist, so the modes in
                // preferences override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its playlist through a static slot; a null there means
                // nothing usable arrived and the broadcast is ignored.
                Playlist newPlaylist = Audio589924_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                } else {
                    return;
                }

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Merge with the service first, then rebuild the list and indicators, then write
                // the result back through savePlaylist.
                mergeLoadedPlaylist(playlist);
                refreshPlaylistView();
                updateModeIndicators();
                savePlaylist();

                if (oldIsActive) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                refreshPlayerUi();

                // After a load the blinking pause display is restored when the service is paused
                // on this playlist.
                if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            } else if ("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be read, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, since expandPlaylist asks the
                // manager to save after expanding, and the spinner stops even when no playlist
                // came back.
                boolean oldIsActive = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    oldIsActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio589924_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (oldIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only an expanding error needs
                // UI work, stopping the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.ValteLin.music.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Menu item ids carry the track index and group ids select the action; onCreateTrackMenu adds
     * groups 1 to 4 and 6. A handled group returns true even when its feature switch was off or
     * the track was missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An item id of -1 carries no track, so it goes straight to the base class.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs write-settings first and storage second: with
                        // write access the storage step runs now, otherwise the system settings
                        // screen is offered and onActivityResult resumes the same request.
                        if (canWriteSettings()) {
                            setSoundAfterPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, id);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // A missing playlist or item ends with an error toast and no share sheet;
                        // otherwise the describeTrack text goes out as a plain-text ACTION_SEND.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(id);

                            if (audioItem != null) {
                                String trackTitle = describeTrack(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ActivityLabels.get(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);

                        // Storing the item and showing the progress dialog is enough:
                        // onPrepareDialog for that id starts the lookup, and the stored item lets
                        // the lookup restart after a rotation.
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM);
                        }
                    }
                    break;

                // Downloads the track and plays it when the download completes. Live streams and
                // non-downloadable items are skipped.
                case 11: {
                    // Download track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code; with flags 0 an equal
                            // intent under the same code would return the existing PendingIntent
                            // with its old extras, so a second download could replay the wrong
                            // track.
                            int completionId = IdGenerator.next();

                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;

                            // The play intent names the track index, player type 0 and the
                            // playlist id, so the service can play the track even if this activity
                            // is gone by then.
                            Intent autoPlayIntent = new Intent("com.ValteLin.music.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.ValteLin.music.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.ValteLin.music.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.ValteLin.music.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }

                            autoPlayIntent.putExtra("com.ValteLin.music.extra.PLAYLIST_MANAGER_PREFIX", Audio589924_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.ValteLin.music.extra.TITLE", trackTitle);
                            }

                            // Also carries a PendingIntent that makes the playlist manager load
                            // the saved playlist file, so the service can get the playlist back if
                            // it needs to.
                            Intent playlistLoadIntent = Audio589924_PlaylistManager.createLoadIntent(this, "Audio589924_playlist.json");
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);

                            autoPlayIntent.putExtra("com.ValteLin.music.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, completionId, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same url and completion intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.ValteLin.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValteLin.music.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ValteLin.music.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ValteLin.music.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues a download with no playback afterwards, through the bound service or a
                // started one like group 11.
                case 12:
                    // Download track in background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.ValteLin.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValteLin.music.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ValteLin.music.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(id);

                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String url = audioItem.url;

                            if (service.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheItemState state = service.cacheMap.stateOf(url);

                                if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.ValteLin.music.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.ValteLin.music.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.ValteLin.music.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.ValteLin.music.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play track
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause track
                    if (this.audioService != null && this.playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop track
                    if (this.audioService != null && this.playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;

                // Rewinds the track. When the service plays this playlist, both the player and the
                // cached resume position go to 0; otherwise only the cached resume position is
                // reset. The list is redrawn only if one of them changed.
                case 18: {
                    // Seek to beginning
                    boolean seeked = false;

                    if (this.audioService != null && this.playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.urlAt(id), 0);
                            }

                            seeked = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.urlAt(id), 0);
                            seeked = true;
                        }

                        if (seeked) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the track's cached file, directly through the bound service or with a
                // DELETE intent when the service is not bound yet.
                case 19:
                    // Remove track from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(id);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.ValteLin.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValteLin.music.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Fills a row's context menu. An invalid index leaves the menu empty; a valid index with no
     * item gets a generic header and no info entry. Each item id carries trackNum so
     * onContextItemSelected knows the row.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackNum) {
        if (playlist != null && playlist.isValidIndex(trackNum)) {
            AudioItem audioItem = playlist.itemAt(trackNum);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on many
     * tablets, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop for the local broadcast receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589924_activity_title);

        // The control bar is inflated from a stub; with NO_ID the inflated root keeps the id its
        // own layout gives it instead of taking one from the stub.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlsViewStub.inflate();

            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleControl != null) {
            shuffleControl.setOnClickListener(this);
        }

        ImageButton repeatControl = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatControl != null) {
            repeatControl.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // notifyDataSetChanged does not relayout the parent.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get our activity index so we don't have to keep calculating it
        if (activityIndex == -1) {
            // Entries are class names relative to the package: an entry X matches when the package
            // name, a dot and X equal this class's name. With no match activityIndex stays -1.
            String[] names = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String fullClassName;

            for (int i = 0, length = names.length; i < length; ++i) {
                fullClassName = getPackageName() + "." + names[i];

                if (thisClassName.equals(fullClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoredGettingTrackInfo = false;
        boolean restoredShowingTrackInfo = false;

        // Restores the track info dialog data and the refresh and expandable flags; the saved
        // status text goes straight back onto the title.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info lookup was in progress; the restored progress dialog
            // runs onPrepareDialog again and restarts it.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // -1 when the launch intent carries no track to play.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is not already loading, a saved playlist is loaded (and the refresh
        // action offered) or, with none, one is built at once from resource arrays. If a load is
        // already running, as after a rotation, its broadcast will deliver the playlist.
        if (!Audio589924_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old save (MAX_AGE_MILLISECS) is accepted on a normal start. When a track
                // info dialog is being restored, maxAge 0 is passed to the load request.
                long maxAgeMs = (showingTrackInfo || restoredShowingTrackInfo || restoredGettingTrackInfo ? 0L : Audio589924_PlaylistManager.MAX_AGE_MILLISECS);

                loadPlaylist(maxAgeMs);
            } else {
                // The four resource arrays are parallel: index i of files, titles, descriptions
                // and types describes track i.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio589924/playlist_1029121_872899_589924";
                playlistBuilder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;

                Resources res = getResources();
                String[] fileArray = res.getStringArray(R.array.Audio589924_track_files);
                String[] titleArray = res.getStringArray(R.array.Audio589924_track_titles);
                String[] descArray = res.getStringArray(R.array.Audio589924_track_descriptions);
                String[] trackTypeArray = res.getStringArray(R.array.Audio589924_track_types);

                playlistBuilder.setTracks(fileArray, titleArray, descArray, trackTypeArray);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();

                this.playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load the flags are worked out again; after a
            // rotation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets the spinner back; before the menu exists this only sets
            // progressWhenReady.
            if (Audio589924_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the volume keys adjust the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text colour yet, so tints come from the toolbar theme;
        // onToolbarSwatchReady repeats this with real colours.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog; their content is filled in
        // onPrepareDialog, which runs on every show.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // restored after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, drops the item so a
                // rotation does not restart it, and removes the dialog; with no running task the
                // cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either forced onto the toolbar with its icon or removed entirely.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If a refresh started before the
        // menu existed, progressWhenReady was set and the spinner starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its result cannot reach a destroyed activity; audioService is
        // dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing row only when the service plays this playlist and has a
                // track.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll and player state are saved before the playlist is rebuilt from
                // resources.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's title, skipping the no-track placeholder, then
                // adds the url for subtitled items; without a service track it describes the
                // playlist's current item, and with nothing at all it uses the activity label.
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasSubtitle()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + audioItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    trackTitle = describeTrack(playlist.current());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ActivityLabels.get(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle items leave handled false, so the result comes from the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the list scroll position and player state on every pause, so
        // refreshPlaylistView can scroll back later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View heading;
        View divider;

        super.onPrepareDialog(id, dialog);

        // Fills the info dialog each time it shows. The title falls back to a placeholder; artist,
        // album, year, stream details and description each show their heading, divider and text
        // only when non-empty, and are hidden otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the pending layout pass; scrolling
                        // before the text is laid out would have nothing to move through.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM) {
            // Showing the progress dialog starts the lookup for trackInfoItem. Live streams fetch
            // stream metadata unless the url last failed, which shows the empty result at once;
            // local assets are read through a file descriptor; anything else is fetched by url.
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewFailure(item.url)) {
                        final MetadataLoadListener listener = new MetadataLoadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        // The running task is kept so a cancel, onDestroy or a new lookup can find
                        // it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    final TrackInfoListener listener = new TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.url;

                            // After a rotation a saved playlist may still be loading, so
                            // playlist can be null here.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                // Asset urls are relative to the playlist folder: folder "music"
                                // and url "a.mp3" open "music/a.mp3".
                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

                            assetTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new FallbackTrackRunnable(this, item));
                            }
                        }
                    } else {
                        WebInfoTask fetchTask = new WebInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.url);
                    }
                }
            } else {
                // No item to look up, for example after a restore without one; a posted failure
                // runnable handles the open progress dialog.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode each time the menu opens, so the
        // radio state follows changes made from the control bar.
        MenuItem root = menu.findItem(R.id.shuffle_mode);

        if (root != null) {
            SubMenu subMenu = root.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        root = menu.findItem(R.id.repeat_mode);

        if (root != null) {
            SubMenu subMenu = root.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one permission is asked for, so the first result decides. Codes 1 to 3 map to the
        // ringtone, notification and alarm types; the pending request is cleared whatever the
        // answer.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so write access is checked again; when
        // granted, the remembered request moves on to the storage permission, and otherwise it is
        // dropped.
        if (requestCode == PERMISSIONS_REQUEST_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemId != -1) {
                    setSoundAfterPermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-syncs with the manager: an EXPANDED status
        // expands again and a SAVED one reloads the file within the normal age limit.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio589924_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio589924_PlaylistManager.MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being replaced by a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight lookup item is saved so the restored progress dialog can restart it.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read from preferences each start; intents here still send player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START action unless a bind is done or in flight;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.ValteLin.music.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.ValteLin.music.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Binds the cache service; its connection sets the cache files and starts
            // CacheSyncTask.
            bindService(new Intent("com.ValteLin.music.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // when unregistering, so repeated starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValteLin.music.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ValteLin.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValteLin.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValteLin.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValteLin.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValteLin.music.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ValteLin.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the idle state at once; the service connection refreshes it again with real data.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written only if the manager is not busy loading, expanding or saving, so
        // it cannot overlap one of those.
        if (playlistExpandable && !Audio589924_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Cancelling with interruption makes the loop check isCancelled and stops onPostExecute
        // from redrawing a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting is released too, so onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views lets onStart's refresh look them up again, and it ends the
        // progress loop, which needs a seek bar. The blink stops here and starts again when the
        // service connects after onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; a real one becomes the control bar background, and the text
        // colour becomes the control tint.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no toolbar text colour was given, so the tint is derived from the toolbar theme.
     * inactiveTint is a blend of the theme colour with normalTint and marks a mode that is off.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            Context themedContext = this;
            int themeResId = ThemeAttrs.themeStyle(themedContext, R.attr.toolbar_theme);

            if (themeResId != 0) {
                normalTint = ThemeAttrs.contrastColor(ThemeAttrs.themeColors(themedContext, themeResId));
            }
        } else {
            normalTint = textColor;
        }

        // inactiveTint equals normalTint unless a toolbar theme exists to blend with.
        inactiveTint = normalTint;
        Context themedContext = this;
        int themeResId = ThemeAttrs.themeStyle(themedContext, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveTint = ThemeAttrs.blendColor(ThemeAttrs.themeColors(themedContext, themeResId), normalTint);
        }

        ImageView control;

        control = (ImageView) findViewById(R.id.play);

        if (control != null) {
            control.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.pause);

        if (control != null) {
            control.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        control = (ImageView) findViewById(R.id.prev);

        if (control != null) {
            control.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.next);

        if (control != null) {
            control.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start with the inactive tint; updateModeIndicators recolours them
        // once the service connects or a playlist loads.
        control = (ImageView) findViewById(R.id.indicator_shuffle);

        if (control != null) {
            control.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.indicator_repeat);

        if (control != null) {
            control.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(normalTint);
        }
    }

    /**
     * Asks the manager service to read the playlist file if it is no older than maxAgeMs; the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED handling above takes over from there.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.ValteLin.music.Audio589924.PlaylistManager.action.LOAD", null, this, Audio589924_PlaylistManager.class);
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.FILENAME", "Audio589924_playlist.json");
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a live lookup. Only a non-empty result adds stream details,
     * compared by identity with the empty sentinel. A song title is added after a blank line: item
     * "Radio", song "Tune" gives "Radio", an empty line, then "Tune". Artist, album and year are
     * set empty so their rows hide.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String details;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;

            // One line each: online or offline (any non-zero streamStatus is online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            details = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }

        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * activity's playlist equals the service's (same object or every listed field equal), only the
     * player state is copied. Otherwise, when the service's playlist matches the new one, the
     * current track is found in it; when it does not match, the service is left alone. A service
     * with no playlist just takes the new one.
     */
    private void mergeLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                boolean equalFlag = true;

                Playlist.prepare();

                Playlist other = this.playlist;

                if (other != oldPlaylist) {
                    if (other != null) {
                        if (!ObjectUtils.equal(oldPlaylist.name, other.name)
                                || !ObjectUtils.equal(oldPlaylist.playlistId, other.playlistId)
                                || !ObjectUtils.equal(oldPlaylist.className, other.className)
                                || !ObjectUtils.equal(oldPlaylist.folder, other.folder)
                                || !ObjectUtils.equal(oldPlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(oldPlaylist.expandMode, other.expandMode)
                                || !ObjectUtils.equal(oldPlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(oldPlaylist.version, other.version)
                                || !ObjectUtils.equal(oldPlaylist.tracks, other.tracks)
                                || !ObjectUtils.equal(oldPlaylist.shuffledTracks, other.shuffledTracks)) {
                            equalFlag = false;
                        }
                    } else {
                        equalFlag = false;
                    }
                }

                if (!equalFlag) {
                    if (oldPlaylist.matches(newPlaylist)) {
                        int itemId = oldPlaylist.currentIndex();

                        // Find the service's current track in the new playlist
                        if (itemId == -1 || !AudioItem.sameTrack(oldPlaylist.itemAt(itemId), audioService.getCurrentItem())) {
                            itemId = -1;

                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                if (newPlaylist.tracks != null) {
                                    int trackCount = newPlaylist.tracks.size();

                                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                                        AudioItem trackItem = newPlaylist.tracks.get(trackIndex);

                                        if (currentItem.equals(trackItem)) {
                                            itemId = trackIndex;
                                            break;
                                        }
                                    }
                                }

                                if (itemId == -1) {
                                    String itemUrl = currentItem.url;

                                    if (newPlaylist.tracks != null && itemUrl != null) {
                                        int trackCount = newPlaylist.tracks.size();

                                        for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                                            AudioItem trackItem = newPlaylist.tracks.get(trackIndex);

                                            String trackUrl = trackItem.url;

                                            if (itemUrl.equalsIgnoreCase(trackUrl)) {
                                                itemId = trackIndex;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // An index that was not found stays -1, fails isValidIndex, and leaves the
                        // new playlist's own index unchanged.
                        if (newPlaylist.isValidIndex(itemId)) {
                            newPlaylist.setIndex(itemId);
                        }
                    } else {
                        return;
                    }
                }

                // The new playlist takes the service's playback state so saved state and icons
                // agree with the player.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; until then progressWhenReady records
     * the request and the menu starts the spinner once built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The stored name, defaulting to OFF, is parsed and must be a RepeatMode name or valueOf
     * throws; the playlist and service values are used only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    return Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    return Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible (for example an empty list), so
            // 0 is stored instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * matches decides whether the service holds this playlist, which need not be the same object;
     * most player-bound UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValteLin.music.Audio589924.PlaylistManager.action.SAVE", null, this, Audio589924_PlaylistManager.class);
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.FILENAME", "Audio589924_playlist.json");
        Audio589924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback runs on this playlist; otherwise play shows, so exactly
        // one of the two buttons is visible when both exist.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when a lookup finishes. The task and item are cleared first so a rotation from here
     * on does not restart the lookup; the dialog swap is posted so it runs on the main thread,
     * closing the progress dialog before the info dialog opens at the top of its text.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            Runnable showRunnable =
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_DIALOG_GETTING_TRACK_INFO_ITEM);

                            applyTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

            handler.post(showRunnable);
        }
    }

    /**
     * The lookup is over, so a rotation from here on does not restart it.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new track info dialog starts at the top of its text.
     */
    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Tags a track does not have come back null; like applyTrackInfo, they are kept as empty text.
     */
    void refreshTrackInfoText() {
        trackInfoArtist = (trackInfoArtist != null ? trackInfoArtist : "");
        trackInfoAlbum = (trackInfoAlbum != null ? trackInfoAlbum : "");
        trackInfoYear = (trackInfoYear != null ? trackInfoYear : "");
    }

    /**
     * Storage step of setting a sound. The request type and track are remembered for the
     * asynchronous callbacks; without permission either a rationale dialog comes first or the
     * request goes straight out with the type as request code. With permission the sound is set at
     * once and the pending values cleared.
     */
    private void setSoundAfterPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map the answer back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio589924.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            // Cancel or any other button drops the pending request.
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The request is remembered before the dialog; OK opens the system write-settings screen for
     * this package, whose return lands in onActivityResult with code 50, and cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Bring up the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ValteLin.music"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_SET_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, playlist folder and type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemId) ? playlist.itemAt(itemId) : null);

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ValteLin.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ValteLin.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ValteLin.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A cache entry counts as present only if its file exists at the entry's path.
     */
    private static boolean isCachedFile(Audio589924 activity, String path) {
        // Also false without a bound cache service or with an empty path, so CacheSyncTask treats
        // such entries as missing.
        if (activity.cacheService != null && path != null && path.length() > 0) {
            return new File(path).exists();
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A track-less playlist with this
     * id and the current modes is placed in the manager's static slot first; the intent passes the
     * four resource array ids and asks for a save afterwards. The PLAYLIST_EXPANDED broadcast
     * delivers the result and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValteLin.music.Audio589924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589924_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio589924/playlist_1029121_872899_589924";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Audio589924_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589924_track_files);
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589924_track_titles);
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589924_track_descriptions);
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589924_track_types);
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.FILENAME", "Audio589924_playlist.json");
        intent.putExtra("com.ValteLin.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist; the saved listIndex is
     * scrolled to each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist);

            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // A launch-intent track plays once when the service is loading, or is paused on another
        // playlist, and is consumed either way; autoPlayPending plays track 0 under the same test.
        // With neither, the method returns without touching the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named file, not in this activity's own preferences.
        return getSharedPreferences("com.ValteLin.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Syncs the control bar with the service. When it does not play this playlist, the bar is
     * reset to idle and the list redrawn. Otherwise the seek bar is scaled to the duration, the
     * title refreshed when needed, the time labels set (-1 for unknown shows "0:00"), and a
     * one-second progress loop started if playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // A cleared trackTitleView, as playTrack leaves it, forces the service title;
                // otherwise it replaces only the placeholder, so error text and stream titles
                // stay.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                } else {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags count; they seek only when this playlist is playing,
                            // but the time label follows the thumb either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The seek bar may have been dropped in onStop, so it is looked up again.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist. When switching to
     * SHUFFLE, the activity reshuffles and the service copies that order if its track count equals
     * the shuffled list's size or it has no tracks (10 and 10 copy, 10 and 12 reshuffle), so list
     * and player agree; the copy is a new list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matched = false;

                if (playlist != null) {
                    Playlist activityPlaylist = playlist;

                    if (activityPlaylist != null && activityPlaylist.shuffledTracks != null) {
                        // Reuse this activity's shuffle order when the track counts match
                        if (audioServicePlaylist.tracks == null || audioServicePlaylist.tracks.size() == 0 || activityPlaylist.shuffledTracks.size() == audioServicePlaylist.tracks.size()) {
                            audioServicePlaylist.shuffledTracks = new ArrayList<>(activityPlaylist.shuffledTracks);
                            matched = true;
                        }
                    }
                }

                if (!matched) {
                    audioServicePlaylist.reshuffle();
                }
            }
        }

        // The indicator, the saved preference and the optional toast follow the change; the menu
        // paths pass a null message and show no toast.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service may be unbound; the playlist and the preference still record the mode for
        // later.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the button's current
     * drawable and tints it normalTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            // SEQUENTIAL uses inactiveTint and SHUFFLE uses normalTint, so the icon colour shows
            // which mode is on.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                case SHUFFLE:
                    color = normalTint;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            int color;

            // OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one
            // icon; ALL_TRACKS shows the plain icon, and its final tint is normalTint from the
            // last filter call.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalTint;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = normalTint;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The running flag makes repeat calls harmless; only the first call posts the tick.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;

            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.intervalMs);
                timer.running = true;
            }
        }
    }

    /**
     * Removes any pending tick and forces the time label visible so a stop during the hidden phase
     * does not leave it blank. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.tick);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current time label between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Runs once a second while the service plays. It stops when the service is gone, when onStop
     * has cleared seekBar, or when playback stops. An unknown position (-1) is passed to
     * setProgress, which clamps it to the minimum, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText mirrors the visible title; other methods compare it with the no-track placeholder
     * and it is saved in the instance bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter's playlist. With an
     * item and a service, the service gets this playlist and a play intent for the index; with no
     * bound service the same intent is used to bind so the connection refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.ValteLin.music.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi write the service's title
            // instead of keeping the old one.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * On connect the UI is refreshed and the blink restored if paused on this playlist. A matching
     * non-empty service playlist replaces the activity's, so both share one object and cursor; an
     * empty or missing one is replaced by the activity's. A pending auto-play then runs, and the
     * mode indicators are updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder obj) {
            audioService = (AudioService) ((ServiceBinder) obj).service.get();
            serviceBound = true;

            refreshPlayerUi();

            if ((audioService != null) && (isPlayingThisPlaylist()) && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, "audio_cache.dat" is made the service's current cache file; a different current
     * file is stored and saved first. Then an activity cache file, if it exists and is not
     * current, is merged in and deleted by AudioCacheLoader, and CacheSyncTask checks the playlist
     * against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder obj) {
            cacheService = (AudioCacheService) ((ServiceBinder) obj).service.get();
            cacheBound = true;

            AudioCacheService service = cacheService;

            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        // With no current file name the switch passes true; an existing file is
                        // kept in the static map and saved before switching with false.
                        if ((service.currentFilename == null) || (service.currentFilename.length() <= 0)) {
                            service.setCurrentFile(cacheFilename, true);
                        } else {
                            AudioCacheService.putCacheMap(service.currentFilename, service.cacheMap);

                            service.saveCache(service.currentFilename);
                            service.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheFilename, false);
                }
            }

            String activityCacheFilename = "Audio589924_cache.dat";

            if (activityCacheFilename.length() > 0) {
                if (!AudioCacheService.isNotFound(service, activityCacheFilename)) {
                    if (!activityCacheFilename.equals(service.currentFilename)) {
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.ValteLin.music.extra.FILENAME", activityCacheFilename);
                        intent.putExtra("com.ValteLin.music.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }

            // A new sync task each connection; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio589924.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Reconciles cache records with files and the player off the main thread. For each track: a
     * pinned entry whose file is missing, or whose storage is unmounted, gets setItemFlag false;
     * an unpinned DOWNLOADED entry gets setItemFlag true if its file exists and state NONE if not.
     * With a service, queued items download when policy allows and states follow the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589924 activity;

        @Override
        protected Object doInBackground(Object... params) {
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(false);
            }

            boolean hadChanges = false;
            String state = Environment.getExternalStorageState();

            boolean isExternalStorageMounted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            boolean allowedToDownload = DownloadPolicy.allowsAutoDownload();

            if (activity.audioService != null) {
                // When the service plays another playlist, the empty item stands in as current, so
                // no url can match it.
                boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;

                if (isSamePlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                for (int sz = activity.playlist.size(),
                             trackIndex = 0; trackIndex < sz; trackIndex++) {
                    // Checked every track so cancel(true) from onStop ends the loop early.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.itemAt(trackIndex);

                    if (item == null) {
                        continue;
                    }

                    boolean isCurrentItem = false;

                    // Urls are normalized and compared ignoring case to find the service's current
                    // track in this playlist.
                    if (currentItem != null && item.url != null && currentItem.url != null) {
                        String itemUrl = AudioItem.normalizeUrl(item.url);
                        String currentItemUrl = AudioItem.normalizeUrl(currentItem.url);
                        isCurrentItem = itemUrl.equalsIgnoreCase(currentItemUrl);
                    }

                    if (activity.cacheService.hasItem(item.url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(item.url);

                        if (cacheItem.pinned) {
                            boolean found = false;

                            if (isExternalStorageMounted && isCachedFile(activity, cacheItem.filePath)) {
                                found = true;
                            }

                            if (!found) {
                                activity.cacheService.setItemFlag(item.url, false);
                                hadChanges = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean found = false;

                                if (isExternalStorageMounted && isCachedFile(activity, cacheItem.filePath)) {
                                    found = true;
                                }

                                if (found) {
                                    activity.cacheService.setItemFlag(item.url, true);
                                } else {
                                    activity.cacheService.setItemState(item.url, CacheItem.CacheItemState.NONE);
                                }

                                hadChanges = true;
                            }
                        }

                        CacheItem.CacheItemState cacheItemState = cacheItem.state;

                        // Queued items start downloading only when the policy allows auto-download
                        // and the item is a downloadable file, not a live stream.
                        if (allowedToDownload && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                activity.cacheService.downloadItem(item.url);
                            }
                        } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING)
                                && (!isSamePlaylist || !isCurrentItem)) {
                            activity.cacheService.setItemState(item.url, CacheItem.CacheItemState.STOPPED);
                            hadChanges = true;
                        }
                    }

                    // The current track takes the player's state: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (isSamePlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(item.url, CacheItem.CacheItemState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(item.url, CacheItem.CacheItemState.PLAYING);
                            }

                            hadChanges = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(item.url, CacheItem.CacheItemState.PAUSED);
                            hadChanges = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the file checks run; no downloads start and no
                // playback states change.
                for (int sz = activity.playlist.size(),
                             trackIndex = 0; trackIndex < sz; trackIndex++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.itemAt(trackIndex);

                    if (item == null) {
                        continue;
                    }

                    if (activity.cacheService.hasItem(item.url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(item.url);

                        if (cacheItem.pinned) {
                            boolean found = false;

                            if (isExternalStorageMounted && isCachedFile(activity, cacheItem.filePath)) {
                                found = true;
                            }

                            if (!found) {
                                activity.cacheService.setItemFlag(item.url, false);
                                hadChanges = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                            boolean found = false;

                            if (isExternalStorageMounted && isCachedFile(activity, cacheItem.filePath)) {
                                found = true;
                            }

                            if (found) {
                                activity.cacheService.setItemFlag(item.url, true);
                            } else {
                                activity.cacheService.setItemState(item.url, CacheItem.CacheItemState.NONE);
                            }

                            hadChanges = true;
                        }
                    }
                }
            }

            // Boxed so onPostExecute can tell whether any record changed.
            return new Boolean(hadChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean hadChanges = ((Boolean) result).booleanValue();

            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && hadChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // Gives the base class the layout for this screen.
        setContentView(R.layout.audio_main);
    }
}
