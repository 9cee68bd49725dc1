/*
 * Drives the playlist manager service by hand under Robolectric. Requests the screen starts are
 * taken from the application's started-service queue and passed straight to the manager's worker
 * method. The main looper is then idled so the manager's local broadcasts reach both the screen
 * and a recording receiver. Each test checks the status the manager reports, the broadcasts and
 * their extras, the playlist the track list shows, and the refresh menu item. One playlist file in
 * the app's files directory carries state between steps, and its saving time is rewritten in place
 * to make a save fresh or stale.
 */
package com.ValteLin.music;

import static com.ValteLin.music.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The playlist manager's load, expand, save and cancel, and the screen's refresh action. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The one file name every test saves and loads; the screen's own load request names it too,
     * since that load comes back FRESH.
     */
    private static final String FILE = "Audio589924_playlist.json";
    /**
     * Prefix of the manager's names; "action." or "broadcast." plus a name is appended to it.
     */
    private static final String PM = "com.ValteLin.music.Audio589924.PlaylistManager.";
    private static final String EXTRA = "com.ValteLin.music.PlaylistManager.extra.";
    /**
     * One day in milliseconds: the max age the screen sends, and the age a LOAD without a max age
     * is held to.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The saved playlist; tests overwrite, restamp or delete it between requests.
     */
    private final File file = new File(app.getFilesDir(), FILE);
    /**
     * Every manager broadcast received, in order; sent(String) reads the last one of a kind from
     * here.
     */
    private final List<Intent> sent = new ArrayList<>();
    private Audio589924 a;
    /**
     * A single created service whose onHandleIntent is called on the test thread, so each request
     * is finished when the call returns.
     */
    private Audio589924_PlaylistManager manager;

    // Neither player service binds; the manager's broadcasts are recorded as the screen gets them.
    @Before
    public void setUp() {
        // Binding to either service fails, so the screen runs without a player or a cache.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        // A broadcast carrying the default category matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio589924_PlaylistManager.class).create().get();
    }

    private ActivityController<Audio589924> open() {
        // setup() takes the screen through create, start and resume; idling the main looper then
        // runs what the screen posted while starting.
        ActivityController<Audio589924> c = Robolectric.buildActivity(Audio589924.class).setup();
        a = c.get();
        ShadowLooper.idleMainLooper();
        return c;
    }

    // The next request the app started for the manager.
    private Intent next() {
        // Each intent read is removed from the queue, so requests for other services are dropped
        // while searching.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, Audio589924_PlaylistManager.class).equals(i.getComponent())) {
                return i;
            }
        }
        return null;
    }

    // The manager's worker takes the request; then its broadcasts reach the screen.
    private void handle(Intent request) {
        manager.onHandleIntent(request);
        // Local broadcasts are delivered only when the main looper runs, so without this idle
        // neither the screen nor the recorder would see them.
        ShadowLooper.idleMainLooper();
    }

    private void handOn() {
        // Handling one request can make the screen start another, such as a SAVE after a load, so
        // this loops until no manager request is queued.
        for (Intent i; (i = next()) != null; ) {
            handle(i);
        }
    }

    private void cancel() {
        // Sent through onStartCommand rather than the worker, so the cancel takes effect before
        // the queued request is handled.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio589924_PlaylistManager.class), 0, 9);
    }

    private static Intent request(String action, String fileName) {
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Returns the last matching broadcast, or null if none came, so a later broadcast of a kind
     * hides an earlier one.
     */
    private Intent sent(String broadcast) {
        Intent last = null;
        for (Intent i : sent) {
            last = i.getAction().equals(PM + "broadcast." + broadcast) ? i : last;
        }
        return last;
    }

    private String sentStatus(String broadcast) {
        // Assumes such a broadcast was sent; with none, sent returns null and this call throws.
        return sent(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private static PlaylistStatus status() {
        return Audio589924_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private Playlist shown() {
        // The adapter's playlist is the object on screen; the first test compares it by identity.
        return ((TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private MenuItem refreshItem() {
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
    }

    // Saved as the screen saves: the playlist in the manager's slot, then a SAVE request.
    private void save(Playlist p) {
        Audio589924_PlaylistManager.setCurrentPlaylist(p);
        handle(request("SAVE", FILE));
    }

    // Sets the time of saving, kept after the file's 8-byte header.
    private void stamp(long time) throws IOException {
        // Only the eight bytes after the header change; writeLong writes the time big-endian and
        // leaves the rest of the file as it was.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(8);
            f.writeLong(time);
        }
    }

    // Two tracks of each type, shuffled, repeating all, at the fifth track.
    private static Playlist own() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.playlistId = "Audio589924/playlist_1029121_872899_589924";
        b.name = "Mine";
        b.className = Audio589924.class.getName();
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The four arrays run in parallel: index i of each describes track i, so this makes six
        // tracks with types asset, asset, web, web, live, live.
        b.setTracks(new String[] {"tone1.wav", "tone3.wav", "https://h/a.mp3", "https://h/b.mp3", "http://h:8000/x", "http://h:8000/y"},
                new String[] {"A1", "A2", "W1", "W2", "L1", "L2"}, new String[] {"", "d1", "", "d2", "", "d3"},
                new String[] {"asset", "asset", "web", "web", "live", "live"});
        Playlist p = b.build();
        p.folder = "tones";
        p.version = 3;
        // The index is set before the reshuffle, so the shuffled order starts at this track.
        p.setIndex(4);
        p.reshuffle();
        // Only this web track gets artist, album and year, so a save that lost these fields would
        // show in describe.
        AudioItem web = p.itemAt(2);
        web.artist = "Ann";
        web.album = "Songs";
        web.year = "1999";
        return p;
    }

    private static String describe(Playlist p) {
        // Covers the playlist's fields and then each track's; two playlists with equal strings
        // agree on every field listed here.
        StringBuilder s = new StringBuilder(Arrays.asList(p.playlistId, p.name, p.className, p.folder, p.version,
                p.shuffleMode, p.repeatMode, p.expandMode, p.currentIndex(), p.shuffledTracks, Arrays.toString(p.filesList),
                Arrays.toString(p.titlesList), Arrays.toString(p.descriptionsList), Arrays.toString(p.trackTypesList)).toString());
        for (AudioItem i : p.tracks) {
            s.append(Arrays.asList(i.url, i.title, i.description, i.source, i.artist, i.album, i.year));
        }
        return s.toString();
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() {
        Playlist mine = own();
        save(mine);
        assertEquals(SAVED, status());
        // The saved broadcast names the file that was written.
        assertEquals(FILE, sent("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        open();
        Intent load = next();
        // The screen asks for a save at most one day old.
        assertEquals(DAY, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        // Handled without idling, so the loaded playlist is compared before the screen sets its
        // own modes on it.
        manager.onHandleIntent(load);
        Playlist loaded = Audio589924_PlaylistManager.getCurrentPlaylist();
        assertEquals(FRESH, status());
        // A new object with the same contents as the one saved.
        assertNotSame(mine, loaded);
        assertEquals(describe(mine), describe(loaded));

        // The screen shows it with the user's modes (none chosen: in order, no repeat), and saves it back.
        ShadowLooper.idleMainLooper();
        assertEquals(mine.playlistId, sent("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(loaded, shown());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, loaded.repeatMode);
        // Handles the SAVE the screen asked for after showing the playlist.
        handOn();
        assertEquals(SAVED, status());
    }

    @Test
    public void aStaleOrMissingSaveIsExpandedFromTheArraysAndSaved() throws IOException {
        save(own());
        // Two days back is older than the one-day max age, so the load reports STALE.
        stamp(System.currentTimeMillis() - 2 * DAY);
        ActivityController<Audio589924> c = open();
        handOn();
        assertEquals("STALE", sentStatus("PLAYLIST_NOT_LOADED"));
        // The screen falls back to the five tracks expanded from the arrays and saves them.
        assertEquals("Example Radio", shown().itemAt(4).title);
        assertEquals(5, shown().size());
        assertEquals(SAVED, status());

        // Back on the screen, a SAVED status reloads; the file has gone (the save on stop is not handled).
        c.stop();
        // Drains the queue, throwing away the save request the stop started.
        while (next() != null) {
        }
        // With the file gone, the reload on restart finds nothing.
        assertTrue(file.delete());
        c.restart();
        handOn();
        assertEquals("NOT_FOUND", sentStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(5, shown().size());
        assertEquals(SAVED, status());
        assertTrue(file.exists());
    }

    @Test
    public void refreshSpinsUntilTheArraysAreExpanded() {
        open().stop();
        assertNull(refreshItem());

        save(own());
        open();
        handOn();
        // Six tracks means the saved playlist from own() is the one shown.
        assertEquals(6, shown().size());
        MenuItem refresh = refreshItem();
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        // While the expansion is pending, the item shows a progress bar in place of its icon.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        handOn();
        assertTrue(sent("PLAYLIST_EXPANDED") != null);
        // The expanded broadcast clears the progress bar.
        assertNull(refresh.getActionView());
        // The five tracks from the arrays replace the six that were loaded.
        assertEquals(5, shown().size());
        assertEquals(SAVED, status());
    }

    // A cancel is taken at once, ahead of the queued request it ends.
    @Test
    public void aCancelEndsALoadAndAnExpansion() {
        save(own());
        open();
        // The load is taken from the queue first, and the cancel is applied before it is handled.
        Intent load = next();
        cancel();
        handle(load);
        assertEquals(CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", sentStatus("ERROR"));
        assertNull(sent("PLAYLIST_LOADED"));

        // The cancelled manager stopped itself; the system makes a new one for the refresh.
        manager = Robolectric.buildService(Audio589924_PlaylistManager.class).create().get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        Intent expand = next();
        cancel();
        handle(expand);
        assertEquals(CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", sentStatus("ERROR"));
        assertNull(sent("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aBadFileAnEmptyNameAndMissingArraysEndInErrors() throws IOException {
        // The file exists but does not read as a playlist, so the screen falls back to the five
        // expanded tracks.
        Files.write(file.toPath(), "not a playlist".getBytes());
        open();
        handOn();
        assertEquals("ERROR_LOADING", sentStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(5, shown().size());

        // An empty file name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
        handle(request("LOAD", ""));
        assertEquals(ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", sentStatus("ERROR"));

        MenuItem refresh = refreshItem();
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertTrue(refresh.getActionView() != null);
        Intent expand = next();
        // Without the track types resource id, the expansion fails.
        expand.removeExtra(EXTRA + "TRACK_TYPES_RES_ID");
        handle(expand);
        assertEquals(ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", sentStatus("ERROR"));
        // The error names the playlist the screen showed, and the screen clears its progress bar
        // for it.
        assertEquals(shown().playlistId, sent("ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(refresh.getActionView());
        assertEquals(5, shown().size());
    }

    // Within the max age FRESH, older or later than now STALE, any time with a max age of 0; no file NOT_FOUND.
    @Test
    public void maxAgeAndMissingFileRules() throws IOException {
        save(own());
        long now = System.currentTimeMillis();
        // Case i uses times[i], maxAges[i] and expected[i]. For example, a save stamped a minute
        // ahead with a one-day max age is STALE, while the same stamp with a max age of 0 is
        // FRESH.
        long[] times = {now - DAY / 2, now - 2 * DAY, now + 60000, now - 2 * DAY, now + 60000};
        long[] maxAges = {DAY, DAY, DAY, 0, 0};
        PlaylistStatus[] expected = {FRESH, STALE, STALE, FRESH, FRESH};
        for (int i = 0; i < times.length; i++) {
            stamp(times[i]);
            // Each load reads the same file, restamped just before it.
            handle(request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAges[i]));
            assertEquals(expected[i], status());
        }
        // Without a max age, a day.
        stamp(now - 2 * DAY);
        handle(request("LOAD", FILE));
        assertEquals(STALE, status());

        assertTrue(file.delete());
        // A missing file gives NOT_FOUND, and the broadcast still names the file asked for.
        handle(request("LOAD", FILE));
        assertEquals(NOT_FOUND, status());
        assertEquals("NOT_FOUND", sentStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(FILE, sent("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "FILENAME"));
    }
}
