/*
 * Tests the download cache end to end by turning each service start into a direct call. started()
 * takes the next queued start request of one service type; fetch() runs a FileDownloader on it on
 * the test thread; run() creates an IntentService whose work goes on its own thread, so await()
 * polls the main looper until the outcome shows. One LocalBroadcastManager receiver records every
 * cache and downloader broadcast in heard as "action value", and most assertions read that list.
 * The server also records the Accept header of each request. setUp puts null for three map file
 * names in AudioCacheService's static table, so no map carries over between tests.
 */
package com.ValteLin.music;

import static com.ValteLin.music.CacheItem.CacheItemState.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The download cache: AudioCacheService with FileDownloader, the saver, loader and
 * updater, as the screen and the player use it. A local HTTP server serves the files: a path's
 * body is the path twice; /gone answers 404, a name not ending in .mp3 is text/html, and /slow
 * holds its second half back until the test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Extra keys are X plus a name; cache actions and broadcasts are AC plus "action." or
     * "broadcast." and a name.
     */
    private static final String X = "com.ValteLin.music.extra.", AC = "com.ValteLin.music.AudioCache.";
    /**
     * FILE is the map file the screen's own save names (see the saver check in the first test);
     * OLD is a second map file, merged in and deleted by the load test.
     */
    private static final String FILE = "audio_cache.dat", OLD = "Audio589924_cache.dat";
    /**
     * The receiver shortens this action, so its entries in heard start with
     * "FileDownloader.CANCELLED".
     */
    private static final String FD_CANCELLED = "com.ValteLin.music.FileDownloader.broadcast.CANCELLED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * heard holds one entry per broadcast and accepts one per HTTP request, each in arrival order.
     */
    private final List<String> heard = new ArrayList<>(), accepts = new ArrayList<>();
    /**
     * Every data source the shadow player is asked about, so the last entry is the one most
     * recently opened.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Both latches count from 1. held opens once a /slow response has flushed its first half; hold
     * is what that response waits on, up to 10 s, before sending the rest. Once hold is open, a
     * later /slow request does not wait.
     */
    private final CountDownLatch held = new CountDownLatch(1), hold = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Created fresh in setUp; the load test replaces it with a second instance to start from disk.
     */
    private AudioCacheService cache;
    /**
     * Set by open(), which builds a new AudioService each time.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; requestsWithoutDownloadLeaveNoNotification switches it
        // to removed to show that no downloader starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 1000 ms with no prepare delay, and each lookup is recorded in
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        for (String name : new String[] {FILE, OLD, "other.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the system choose a free port, and url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.getBytes();
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The declared length is twice the path's bytes because the body is written twice:
            // "/a.mp3" is 6 bytes, so 12 are declared and the file holds "/a.mp3/a.mp3". A 404
            // still sends that body.
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 2 * body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
                out.flush();
                // The first half is flushed before waiting, so the downloader is already reading
                // and the item is DOWNLOADING when held opens. The wait blocks only the server's
                // handler thread.
                if (path.startsWith("/slow")) {
                    held.countDown();
                    hold.await(10, SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(FD_CANCELLED);
        for (String action : "ALREADY_IN_CACHE DOWNLOADED DELETED ERROR SAVED LOADED".split(" ")) {
            filter.addAction(AC + "broadcast." + action);
        }
        // An intent with categories matches only a filter that lists each of them, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FROM_URI wins; otherwise FILE, then FILENAME, whichever is first non-null.
                String value = intent.getStringExtra(X + "FROM_URI");
                for (String key : new String[] {"FILE", "FILENAME"}) {
                    value = value != null ? value : intent.getStringExtra(X + key);
                }
                // "com.ValteLin.music.AudioCache.broadcast.DOWNLOADED" becomes
                // "AudioCache.DOWNLOADED", followed by a space and the value.
                heard.add(intent.getAction().replace("com.ValteLin.music.", "").replace("broadcast.", "") + " " + value);
            }
        }, filter);
        // Only created here; open() registers its binder so the screen can bind to it.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting, which would otherwise hold the server thread for
        // up to 10 s.
        hold.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsTwoFilesOneToPlay() throws Exception {
        String a = url("a.mp3"), b = url("b.mp3");
        Audio589924 screen = open(a, b).get();
        // Menu group 12 on track 0 and group 11 on track 1; the assertions below show that both
        // tracks are downloaded and that track 1 is then queued to play.
        screen.onContextItemSelected(item(12, 0));
        screen.onContextItemSelected(item(11, 1));
        // Only the first queued request runs, so the notification still names a.mp3, and the
        // service stays in the foreground while b is pending.
        fetch();
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_a.mp3"));
        // 12 equals the 12-byte body of "/a.mp3/a.mp3".
        assertEquals(12, notice.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(shadowOf(cache).isForegroundStopped());
        fetch();
        for (String u : new String[] {a, b}) {
            assertTrue(cache.isCached(u));
            assertEquals(DOWNLOADED, cache.cacheMap.stateOf(u));
            // u.substring from the last slash is "/a.mp3", so repeat(2) is exactly the body the
            // server sent.
            assertEquals(u.substring(u.lastIndexOf('/')).repeat(2), new String(Files.readAllBytes(new File(cache.getItemPath(u)).toPath())));
            assertTrue(heard.contains("AudioCache.DOWNLOADED " + u));
        }
        // One Accept header per download, both asking for audio.
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);
        Intent play = started(AudioService.class);
        assertEquals("com.ValteLin.music.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals(FILE, started(AudioCacheSaver.class).getStringExtra(X + "FILENAME"));
        // Once the queue is empty, the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlAnswersAreErrors() {
        // gone.mp3 gets a 404, and page.html gets a 200 typed text/html; both must end as ERROR
        // with no file left behind.
        for (String u : new String[] {url("gone.mp3"), url("page.html")}) {
            download(u);
            fetch();
            assertEquals(ERROR, cache.cacheMap.stateOf(u));
            assertFalse(new File(cache.getItemPath(u)).exists());
        }
        // heard follows the loop order: the 404 first, then the HTML answer.
        assertTrue(heard.get(0).startsWith("AudioCache.ERROR ") && heard.get(0).contains("404"));
        assertTrue(heard.get(1).startsWith("AudioCache.ERROR ") && heard.get(1).contains("text/html"));
    }

    @Test
    public void cancelsDownloadUnderWay() throws Exception {
        String s = url("slow.mp3");
        Audio589924 screen = open(s).get();
        screen.onContextItemSelected(item(12, 0));
        // Built by hand so that two onStartCommand calls reach the same instance while its worker
        // thread is blocked on /slow.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 1);
        // The server has sent the first half, so the download is under way.
        assertTrue(held.await(10, SECONDS));
        // Delivers the state change that the worker posted to the main thread.
        ShadowLooper.idleMainLooper();
        assertEquals(DOWNLOADING, cache.cacheMap.stateOf(s));
        screen.onContextItemSelected(item(13, 0));
        // Start id 2 carries the request made by group 13; after it the downloader has stopped
        // itself.
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The blocked read is released only after destroy, and the test then waits for two
        // CANCELLED broadcasts.
        hold.countDown();
        await(() -> heard.stream().filter(h -> h.startsWith("FileDownloader.CANCELLED")).count() == 2);
        assertEquals(CANCELLED, cache.cacheMap.stateOf(s));
        assertFalse(new File(cache.getItemPath(s)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadIsNoDownloadOfItsOwn() {
        String a = url("a.mp3");
        Audio589924 screen = open(a).get();
        screen.onContextItemSelected(item(12, 0));
        // Removes the download request from the queue without running it, so the item is queued
        // and no worker holds it.
        started(FileDownloader.class);
        screen.onContextItemSelected(item(13, 0));
        // The worker takes the cancel from the queue after onStartCommand has matched nothing.
        fetch();
        // The cancel left the item QUEUED and sent no broadcast at all.
        assertEquals(QUEUED, cache.cacheMap.stateOf(a));
        assertEquals(Arrays.asList(), heard);
    }

    @Test
    public void deletesDownloadedTrack() {
        String a = url("a.mp3");
        Audio589924 screen = open(a).get();
        screen.onContextItemSelected(item(12, 0));
        fetch();
        File file = new File(cache.getItemPath(a));
        assertTrue(file.exists());
        // Group 19 on track 0 removes the file; this happens off the main thread, hence the await
        // for DELETED.
        screen.onContextItemSelected(item(19, 0));
        await(() -> heard.contains("AudioCache.DELETED " + a));
        assertFalse(file.exists());
        assertFalse(cache.isCached(a));
        // After deletion the item is back to READY, not gone from the map.
        assertEquals(READY, cache.cacheMap.stateOf(a));
    }

    @Test
    public void savesAndLoadsBackMergingTheScreensOwnFile() throws Exception {
        String a = url("a.mp3"), b = url("b.mp3");
        // oldB is a real file recorded as b's path in OLD's map; the load must delete it when
        // FILE's entry for b wins.
        File oldB = new File(app.getFilesDir(), "old_b.mp3");
        Files.write(oldB.toPath(), new byte[] {1});
        cache.setCurrentFile(OLD, false);
        cache.cacheMap.setPath(b, oldB.getPath());
        save(OLD, a);
        save(FILE, b);
        // Dropping both in-memory maps and the service forces the loads below to read the saved
        // files.
        AudioCacheService.putCacheMap(OLD, null);
        AudioCacheService.putCacheMap(FILE, null);
        cache.onDestroy();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Clears earlier requests so that run() finds only the loads asked for by the new screen.
        shadowOf(app).clearStartedServices();
        open();
        // The first load reads FILE, bringing back b with the 5000 ms position it was saved with.
        run(AudioCacheLoader.class);
        await(() -> cache.isCached(b));
        assertEquals(5000, cache.getPlaybackPosition(b));
        // Set before the merge load, a's position 7 is kept over OLD's saved 5000.
        cache.setPlaybackPosition(a, 7);
        run(AudioCacheLoader.class);
        await(() -> cache.isCached(a) && !app.getFileStreamPath(OLD).exists() && !oldB.exists());
        assertEquals(7, cache.getPlaybackPosition(a));
        // b keeps FILE's path; its path from OLD is deleted with a DELETED broadcast, and OLD
        // itself ends up not found.
        assertEquals("/music/" + FILE, cache.getItemPath(b));
        assertTrue(heard.contains("AudioCache.DELETED " + b));
        assertTrue(AudioCacheService.isNotFound(app, OLD));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsFile() throws Exception {
        String a = url("a.mp3");
        // The download is requested while FILE is current and completes after other.dat has become
        // current.
        cache.setCurrentFile(FILE, false);
        download(a);
        cache.setCurrentFile("other.dat", false);
        fetch();
        // The finished download is not put into the now-current map.
        assertFalse(cache.hasItem(a));
        // The updater writes the result into FILE, which the test then reads straight from disk.
        IntentService updater = run(AudioCacheUpdater.class);
        await(() -> heard.contains("AudioCache.DOWNLOADED " + a));
        AudioCacheMap saved = AudioCacheMap.read(new DataInputStream(app.openFileInput(FILE)));
        assertTrue(saved.isStored(a));
        assertTrue(new File(saved.getPath(a)).exists());
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void screenKeepsPresentFilesAndPlaysThemAfterReopening() throws Exception {
        String a = url("a.mp3"), b = url("b.mp3");
        ActivityController<Audio589924> screen = open(a, b);
        File file = new File(app.getFilesDir(), "a.mp3");
        Files.write(file.toPath(), new byte[] {1});
        for (String u : new String[] {a, b}) {
            // a points to an existing file and b to a path that does not exist, yet both are
            // flagged as DOWNLOADED.
            cache.cacheMap.setPath(u, a.equals(u) ? file.getPath() : file.getPath() + ".gone");
            cache.setItemFlag(u, true);
            cache.setItemState(u, DOWNLOADED);
        }
        cache.setPlaybackPosition(a, 1234);
        // Stopping and starting the screen makes it recheck the files: b is dropped because its
        // file is missing, while a stays.
        screen.stop().start();
        await(() -> !cache.isCached(b));
        assertTrue(cache.isCached(a));
        // Group 18 on track 0 sets a's saved position back to 0.
        screen.get().onContextItemSelected(item(18, 0));
        assertEquals(0, cache.getPlaybackPosition(a));
        // Group 14 on track 0 sends a play request; handing it to the player opens the local file,
        // not the URL.
        screen.get().onContextItemSelected(item(14, 0));
        player.onStartCommand(started(AudioService.class), 0, 1);
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    }

    @Test
    public void requestsWithoutDownloadLeaveNoNotification() throws Exception {
        String a = url("a.mp3");
        File file = new File(app.getFilesDir(), "a.mp3");
        Files.write(file.toPath(), new byte[] {1});
        cache.cacheMap.setPath(a, file.getPath());
        cache.setItemFlag(a, true);
        // a already has a file, so the only broadcast is ALREADY_IN_CACHE.
        download(a);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, b's request yields no broadcast and no downloader.
        download(url("b.mp3"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("AudioCache.ALREADY_IN_CACHE " + a), heard);
        assertNull(started(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void missingOrBrokenCacheFiles() throws Exception {
        cache.setCurrentFile(FILE, false);
        // No FILE exists yet, which gives the first ERROR.
        run(AudioCacheLoader.class);
        await(() -> heard.size() == 1);
        // Unreadable bytes in FILE give the second ERROR after LOAD_CACHE.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("junk".getBytes());
        }
        cache.onStartCommand(new Intent(AC + "action.LOAD_CACHE"), 0, 1);
        run(AudioCacheLoader.class);
        await(() -> heard.size() == 2);
        // A merging load of the missing OLD adds no broadcast; it only marks OLD as not found.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", OLD).putExtra(X + "MERGE_AND_DELETE", true));
        run(AudioCacheLoader.class);
        await(() -> AudioCacheService.isNotFound(app, OLD));
        assertEquals(Arrays.asList("AudioCache.ERROR ", "AudioCache.ERROR "), heard);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The screen, bound to the player and the cache, with a playlist of web files if given. */
    private ActivityController<Audio589924> open(String... files) {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class);
        player = service.get();
        // Registered before the screen is built, so its START binds connect to these two binders.
        bind("com.ValteLin.music.audio.action.START", AudioService.class, player.onBind(null));
        bind(AC + "action.START", AudioCacheService.class, cache.onBind(null));
        service.create();
        ActivityController<Audio589924> screen = Robolectric.buildActivity(Audio589924.class).setup();
        ShadowLooper.idleMainLooper();
        if (files.length > 0) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            // Tracks are given as sources, titles and a third array alike, each of type "web".
            builder.playlistId = "Audio589924/playlist_1029121_872899_589924";
            String[] types = new String[files.length];
            Arrays.fill(types, "web");
            builder.setTracks(files, files, files, types);
            // Sets the playlist and sends PLAYLIST_LOADED, as the manager would, so the screen
            // shows it.
            Audio589924_PlaylistManager.setCurrentPlaylist(builder.build());
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ValteLin.music.Audio589924.PlaylistManager.broadcast.PLAYLIST_LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    private void bind(String action, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    private static RoboMenuItem item(int group, int track) {
        // The screen reads the track index from the item id and the action from the group id.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private void download(String fromUri) {
        // Each request uses start id 1.
        cache.onStartCommand(new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", fromUri), 0, 1);
    }

    /** Hands the next download request to a FileDownloader, which runs it here. */
    private void fetch() {
        // onHandleIntent is called on the test thread, so the download has ended when this
        // returns; idling then delivers the broadcasts posted during it.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(started(FileDownloader.class));
        ShadowLooper.idleMainLooper();
    }

    /** Saves a map with one stored track (resuming at 5 s) under name, with the saver. */
    private void save(String name, String fromUri) {
        cache.setCurrentFile(name, false);
        cache.cacheMap.setPath(fromUri, "/music/" + name);
        cache.setItemFlag(fromUri, true);
        cache.setPlaybackPosition(fromUri, 5000);
        // SAVE_CACHE makes the cache start the saver, which run() then picks up.
        cache.onStartCommand(new Intent(AC + "action.SAVE_CACHE"), 0, 1);
        IntentService saver = run(AudioCacheSaver.class);
        await(() -> heard.contains("AudioCache.SAVED " + name));
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
    }

    /** Starts the service of the next request for it as the system would; its work runs on its own thread. */
    private <T extends IntentService> T run(Class<T> type) {
        Intent request = started(type);
        // Built with the request as its intent, then started; IntentService hands the work to its
        // own thread.
        T service = Robolectric.buildService(type, request).create().get();
        service.onStartCommand(request, 0, 1);
        return service;
    }

    /** The next request started for a service of type; the START intents of bindService are passed over. */
    private Intent started(Class<?> type) {
        Intent intent;
        do {
            // Every request passed over is consumed. String.valueOf turns a null action into
            // "null", so only real START requests are skipped. The result is null once the queue
            // is empty.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (!intent.getComponent().getClassName().equals(type.getName())
                || String.valueOf(intent.getAction()).endsWith(".START")));
        return intent;
    }

    private static void await(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms, about 5 s. The main looper is idled each round so that
        // broadcasts posted from worker threads arrive.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
