package com.ValteLin.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled track from the assets, a downloaded
 * track from its cache file, any other from its URL. Its state goes out as local broadcasts, and
 * it keeps the playlist's current index and playerState in step with the player.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ValteLin.music.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ValteLin.music.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ValteLin.music.audio.action.STOP";
    private static final String ACTION_PREV = "com.ValteLin.music.audio.action.PREV";
    private static final String ACTION_NEXT = "com.ValteLin.music.audio.action.NEXT";

    /**
     * The running service, which the playlist manager's static calls reach from its worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * The track index a PLAY without TRACK_INDEX starts at.
     */
    int startIndex = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;

    /**
     * Set while a PLAY waits for its playlist to load (pendingPlaylistId, pendingIndex); clearing
     * it drops that play.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder obj) {
            cacheService = (AudioCacheService) ((ServiceBinder) obj).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by the playlist manager once it has loaded a playlist. A PLAY that waits for it plays.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * Called by the playlist manager with the playlist it has expanded. A PLAY that waits for it
     * plays, as when it is loaded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    private static void takePlaylist(final Playlist newPlaylist) {
        final AudioService service = runningService;

        if (service != null && newPlaylist != null) {
            // Posted to the main thread, where all playback state is read and changed.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY is waiting for starts it; any later PLAY clears
                    // autoPlay, so a load that finishes late plays nothing.
                    if (service.autoPlay && newPlaylist.playlistId != null && newPlaylist.playlistId.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(newPlaylist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;

        // The download cache holds downloaded files and the positions where tracks resume.
        Intent intent = new Intent("com.ValteLin.music.AudioCache.action.START", null, this, AudioCacheService.class);
        // Binding completes later; until then cacheService is null and cache lookups and kept
        // positions are skipped.
        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Released before unbinding so the current position can still go to the cache.
        releasePlayer(true);

        unbindService(cacheConnection);
        cacheService = null;

        if (runningService == this) {
            runningService = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        final String action = (intent != null ? intent.getAction() : null);

        if (ACTION_PLAY.equals(action)) {
            // Any new PLAY replaces a play that is still waiting for its playlist.
            autoPlay = false;

            int index = intent.getIntExtra("com.ValteLin.music.extra.TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra("com.ValteLin.music.extra.PLAYLIST_ID");

            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // A playlist this service does not hold (download and play) is loaded first; the
                // track plays when onPlaylistLoaded hands it over.
                PendingIntent loadIntent = intent.getParcelableExtra("com.ValteLin.music.extra.PLAYLIST_LOAD_INTENT");

                // Without a load intent, the PLAY is dropped.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    autoPlay = true;

                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load intent can't be sent, the waiting play is dropped.
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                // The position is kept on pause so that a later start in a new player resumes
                // there.
                keepPosition(mediaPlayer.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            if (state != PlaybackState.Stopped) {
                releasePlayer(true);
                setState(PlaybackState.Stopped);
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Prev and Next start a track even when playback is stopped.
                startTrack(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.currentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused track. The track already under
     * way goes on.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isPlayableIndex(index)) {
            return;
        }

        // Tracks are compared by URL, not by index, so the same track at another index just moves
        // the index and keeps playing.
        if (state != PlaybackState.Stopped && AudioItem.sameTrack(currentItem, playlist.itemAt(index))) {
            playlist.setIndex(index);

            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        startTrack(index);
    }

    private void startTrack(int index) {
        // Released before currentItem changes, so the kept position belongs to the old track.
        releasePlayer(true);

        AudioItem item = playlist.itemAt(index);

        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        playlist.setIndex(index);

        // Replaying the same track does not send TRACK_CHANGED.
        boolean changed = !AudioItem.sameTrack(currentItem, item);
        currentItem = item;

        if (changed) {
            send(new Intent("com.ValteLin.music.broadcast.TRACK_CHANGED"));
        }

        setState(PlaybackState.Preparing);

        Intent nowPlaying = new Intent("com.ValteLin.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.ValteLin.music.extra.NOW_PLAYING_TEXT", item.title);
        send(nowPlaying);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A track that isn't live goes on where it was left.
                int position = (!currentItem.source.isLive() && cacheService != null ? cacheService.getPlaybackPosition(currentItem.url) : 0);

                if (position > 0) {
                    mp.seekTo(position);
                }

                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track starts from the beginning next time; it is released without
                // keeping, so the end position does not overwrite that 0.
                keepPosition(0);
                releasePlayer(false);

                // The playlist's repeat and shuffle modes pick the next track; false means none.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                    startTrack(playlist.currentIndex());
                } else {
                    setState(PlaybackState.Stopped);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so the completion listener is not called
                // as well.
                return true;
            }
        });

        try {
            streaming = false;

            if (item.isAsset()) {
                String path = item.url;

                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // For example folder "rock" and url "a.mp3" give the asset path "rock/a.mp3".
                    path = playlist.folder + "/" + path;
                }

                // openFd only opens assets that are stored uncompressed; for others it throws,
                // which ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns.
                fd.close();
            } else if (cacheService != null && cacheService.isCached(item.url)) {
                mediaPlayer.setDataSource(cacheService.getItemPath(item.url));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.url);
            }

            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * The player failed: it is let go, the state goes back to Stopped and ERROR tells why.
     */
    private void fail() {
        releasePlayer(false);
        setState(PlaybackState.Stopped);

        Intent intent = new Intent("com.ValteLin.music.broadcast.ERROR");
        // currentItem is set before any player exists, so it is never null here.
        intent.putExtra("com.ValteLin.music.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title));
        send(intent);
    }

    /**
     * Lets the player go; with keep set, the position of a track that was playing or paused is
     * kept for a later play.
     */
    private void releasePlayer(boolean keep) {
        if (mediaPlayer != null) {
            // Only Playing and Paused have a position to keep; a preparing player has none.
            if (keep && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
                keepPosition(mediaPlayer.getCurrentPosition());
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void keepPosition(int ms) {
        if (cacheService != null && currentItem != null && !currentItem.source.isLive()) {
            cacheService.setPlaybackPosition(currentItem.url, ms);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            // The playlist's playerState mirrors the service's state.
            playlist.playerState = newState;
        }

        Intent intent = new Intent("com.ValteLin.music.broadcast.STATE_CHANGED");
        intent.putExtra("com.ValteLin.music.extra.STATE", newState.name());
        // The type goes out as an ordinal, so reordering PlayerType changes the value receivers
        // get.
        intent.putExtra("com.ValteLin.music.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        send(intent);
    }

    private void send(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since an intent category the filter lacks
        // makes the match fail.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getTrackTitle() {
        return (currentItem != null ? currentItem.title : getString(R.string.no_track));
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Moves the track playing or paused to ms and tells POSITION_CHANGED.
     */
    public void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            // A player exists whenever the state is Playing or Paused.
            mediaPlayer.seekTo(ms);

            Intent intent = new Intent("com.ValteLin.music.broadcast.POSITION_CHANGED");
            intent.putExtra("com.ValteLin.music.extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * True while no track is under way.
     */
    public boolean isLoading() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Whether the current track plays from its URL (a live stream or a web file not in the cache).
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The track's length in ms, -1 when unknown.
     */
    public int getDuration() {
        // Only a prepared player can give a duration, so other states give -1.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? mediaPlayer.getDuration() : -1);
    }

    /**
     * The position in the track in ms, -1 when unknown.
     */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? mediaPlayer.getCurrentPosition() : -1);
    }
}
