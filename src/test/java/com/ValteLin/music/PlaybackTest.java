/*
 * Tests playback through the screen Audio589924 and AudioService together, using the default
 * playlist that the screen loads at launch; its titles and positions are what the tests assert.
 * The shadow only queues start requests, so handTo passes each request aimed at AudioService to
 * the service. run() also moves the main looper clock forward, which is what makes the shadow
 * player finish preparing, play on, reach a track's end or fail. Results are read from the views,
 * from the service and its playlist, and from the positions saved in the cache. Menu actions are
 * chosen by group ids whose effects the assertions show.
 */
package com.ValteLin.music;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ValteLin.music.AudioService.PlaybackState;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The source of track 3, "Evening Song"; the error test fails it and the cache test records a
     * file for it.
     */
    private static final String WEB = "https://audio.example.com/files/evening.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private AudioService service;
    private ActivityController<Audio589924> controller;
    private Audio589924 activity;

    // Every track lasts 3 s and takes 100 ms to prepare, unless a test says otherwise; the cache
    // map, kept in a static table, starts empty.
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3000, 100));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    // Creates the cache service, which answers every bind, and the audio service, which answers the
    // activity's START bind, then the activity.
    private void launch(Intent launchIntent) {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Keyed by component, so any bind to the cache service gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ValteLin.music.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        // setup() creates, starts and resumes the screen; run(0) then delivers the requests it
        // made while doing so.
        controller = Robolectric.buildActivity(Audio589924.class, launchIntent).setup();
        activity = controller.get();
        run(0);
    }

    // Hands the requests started so far to the audio service, then lets ms pass.
    private void run(int ms) {
        handTo(service);
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    // Hands the requests started so far to the given audio service.
    static void handTo(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Each round idles again after a request, so requests that the service itself starts are
        // handled in the same loop; requests for other components are dropped.
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (new ComponentName(app, AudioService.class).equals(i.getComponent())) {
                service.onStartCommand(i, 0, 1);
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 200 ms covers the 100 ms prepare, so playback has started before the next check.
        run(200);
    }

    private void menu(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().currentIndex());
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch(null);
        activity.onTrackClick(1);
        run(200);

        assertPlaying(1);
        assertEquals(PlaybackState.Playing, service.getPlaylist().playerState);
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The list marks the track playing and no other.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.track_row_state).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.track_row_state).getVisibility());
    }

    @Test
    public void pausePlayAndStopKeepThePosition() {
        launch(null);
        activity.onTrackClick(0);
        // 100 ms to prepare plus about 1000 ms of playing, so the position is at least 1000.
        run(1100);
        click(R.id.pause);
        int paused = service.getPosition();

        assertEquals(PlaybackState.Paused, service.getState());
        // Pausing stores the position under "tone1.wav", track 0's key in the cache.
        assertEquals(paused, cache.getPlaybackPosition("tone1.wav"));
        assertTrue(paused >= 1000);
        // 500 ms after the pause, the current time is hidden by the blinking.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(service.getPosition() > paused);

        // Stop comes from the options menu, not from a button.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        run(0);
        int stopped = cache.getPlaybackPosition("tone1.wav");
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Playback went on after the pause, so the position stored on stop is later.
        assertTrue(stopped > paused);

        // A later play starts where the track was stopped.
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getPosition() >= stopped);
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsStarted() {
        launch(null);
        activity.onTrackClick(0);
        run(1100);
        click(R.id.pause);
        // Once the screen is stopped, the time stays visible on every 500 ms tick, so the blinking
        // has halted.
        controller.pause().stop();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }

        controller.restart().resume();
        boolean blinked = false;
        // The blink phase is unknown after restart, so seeing it hidden on either of two ticks is
        // enough.
        for (int i = 0; i < 2; i++) {
            run(500);
            blinked |= visibility(R.id.time_current) == View.INVISIBLE;
        }
        assertTrue(blinked);
    }

    @Test
    public void nextAndPrevGoThroughTheService() {
        launch(null);
        activity.onTrackClick(0);
        run(200);
        click(R.id.next);
        assertPlaying(1);
        assertEquals("Middle Tone", text(R.id.track_title));
        click(R.id.prev);
        assertPlaying(0);
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void theTimeAdvancesAndDraggingTheSeekBarSeeks() {
        launch(null);
        activity.onTrackClick(0);
        // 1600 ms minus the 100 ms prepare is about 1500 ms, shown as "0:01" because whole seconds
        // are shown.
        run(1600);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats this as a drag and seeks; 2500 ms shows as
        // "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        run(0);
        assertTrue(service.getPosition() >= 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatModeAndShuffleChooseTheNext() {
        // 1000 ms tracks with no prepare, so run(1050) passes exactly one track end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
        launch(null);
        Playlist list = service.getPlaylist();

        // OFF goes on, and stops after the last track, which stays current.
        activity.onTrackClick(3);
        // Track 3 ends and track 4 follows.
        run(1050);
        assertPlaying(4);
        // Track 4 is the last one, and with repeat off playback stops there.
        run(1000);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(4, list.currentIndex());
        assertEquals(PlaybackState.Stopped, list.playerState);

        // The repeat indicator goes OFF -> ONE_TRACK -> ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.onTrackClick(2);
        // With ONE_TRACK, track 2 starts again when it ends.
        run(1050);
        assertPlaying(2);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        activity.onTrackClick(4);
        // With ALL_TRACKS, the end of track 4 wraps around to track 0.
        run(1050);
        assertPlaying(0);

        // Shuffle on follows the playlist's shuffled order.
        click(R.id.indicator_shuffle);
        // With shuffle on, the track after first in shuffledTracks is second, whatever their
        // indexes.
        int first = list.shuffledTracks.get(0), second = list.shuffledTracks.get(1);
        activity.onTrackClick(first);
        run(1050);
        assertPlaying(second);
    }

    @Test
    public void aPlayerErrorShowsAsTheTitle() {
        MediaInfo failing = new MediaInfo(3000, 100);
        // Track 3's source fails 500 ms into playback; the player stops and the title shows the
        // failure.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), failing);
        launch(null);
        activity.onTrackClick(3);
        run(1000);

        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Evening Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void theTrackMenuPlaysPausesSeeksAndStops() {
        launch(null);
        // Groups 14, 16, 15, 18 and 17 on track 2 play, pause, resume, jump back near the start
        // and stop, as the assertions show.
        menu(14, 2);
        assertPlaying(2);
        menu(16, 2);
        assertEquals(PlaybackState.Paused, service.getState());
        menu(15, 2);
        assertPlaying(2);
        run(1000);
        menu(18, 2);
        assertTrue(service.getPosition() < 500);
        menu(17, 2);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        // AutoPlayTrack 2 is acted on only once the screen is bound to the service.
        launch(new Intent(app, Audio589924.class).putExtra("AutoPlayTrack", 2));
        run(200);
        assertPlaying(2);
        assertEquals("High Tone", text(R.id.track_title));
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndOthersFromTheirUrl() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the activity's cache sync ends before the entry is made
        launch(null);
        String path = new File(app.getFilesDir(), "evening.mp3").getPath();
        // Flagged as cached with a 4000 ms file, so "0:04" proves that the file was opened rather
        // than the URL.
        cache.cacheMap.setPath(WEB, path);
        cache.cacheMap.setFlag(WEB, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(4000, 0));

        activity.onTrackClick(3);
        run(200);
        assertFalse(service.isStreaming());
        assertEquals("0:04", text(R.id.time_total));

        // Track 4 has no cache entry, so it streams.
        click(R.id.next);
        assertPlaying(4);
        assertTrue(service.isStreaming());
    }

    @Test
    public void aPlayForAPlaylistNotHeldWaitsForItsLoad() {
        launch(null);
        Playlist list = service.getPlaylist();
        // Saving the service's playlist to a file gives the later load something to read.
        Audio589924_PlaylistManager manager = Robolectric.buildService(Audio589924_PlaylistManager.class).create().get();
        Audio589924_PlaylistManager.setCurrentPlaylist(list);
        manager.onHandleIntent(new Intent("com.ValteLin.music.Audio589924.PlaylistManager.action.SAVE")
                .putExtra("com.ValteLin.music.PlaylistManager.extra.FILENAME", "Audio589924_playlist.json"));

        // The service as started again by a finished download: it holds no playlist.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio589924_PlaylistManager.createLoadIntent(app, "Audio589924_playlist.json");
        // A PLAY for a playlist the service does not hold carries the playlist id and a
        // PendingIntent that loads it; until that load is done, the service stays Stopped.
        service.onStartCommand(new Intent("com.ValteLin.music.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.ValteLin.music.extra.TRACK_INDEX", 2)
                .putExtra("com.ValteLin.music.extra.PLAYLIST_ID", list.playlistId)
                .putExtra("com.ValteLin.music.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(PlaybackState.Stopped, service.getState());

        Intent sent;
        // filterEquals compares action, data, type, component and categories, not extras, so this
        // finds the load sent through the PendingIntent.
        do {
            sent = shadowOf(app).getNextStartedService();
        } while (!sent.filterEquals(load));
        // The manager handles the load on the test thread, and idling then lets the service take
        // up the loaded playlist and play track 2.
        manager.onHandleIntent(sent);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertPlaying(2);
        assertTrue(list.matches(service.getPlaylist()));
    }
}
