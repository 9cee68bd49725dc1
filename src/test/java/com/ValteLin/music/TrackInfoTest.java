/*
 * Tests the track-info dialog of Audio589924 end to end under Robolectric. Each test starts a
 * loopback HTTP server that serves page at /7.html, binds the two services and launches the
 * activity. It then opens the dialog through onContextItemSelected and reads its text fields.
 * trackInfo waits by sleeping and idling the main looper until showingTrackInfo turns true, so
 * background lookups finish first. Tests that must keep a lookup pending replace the AsyncTask
 * executor with one that drops work, while statusLineRules calls TrackMetadata.parse and
 * MetadataFetchTask directly.
 */
package com.ValteLin.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private volatile String page; // what /7.html answers; null for 404
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile int fetches;
    private Audio589924 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; streamUrl reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The tests give streams other paths such as /live, yet the fetch counts go up here, so
        // the status lookup asks /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            fetches++;
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // For sendResponseHeaders, -1 means no body. With page null this is 404 with -1, and
            // an empty page gives 200 with -1.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every descriptor-based data source maps to the key "asset", so metadata added under that
        // key answers for any bundled file opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        activity = launch();
    }

    // The cache and audio services are bound as the app binds them; then the activity is built.
    static Audio589924 launch() {
        // The services have to be registered before setup, because the activity binds them while
        // it starts.
        bindServices();
        return Robolectric.buildActivity(Audio589924.class).setup().get();
    }

    // Robolectric does not create bound services itself: they are created and registered here.
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ValteLin.music.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private AudioItem track(int index) {
        // The playlist is a private field, so it is read by reflection, and tests change item URLs
        // in place.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.itemAt(index);
    }

    private String streamUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Asks for the track info through the long-press menu, waits for dialog 2 and returns it. */
    private Dialog trackInfo(int index) throws InterruptedException {
        // The item id carries the track's position, and group 6 is the group that asks for track
        // info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // Robolectric's showDialog prepares a dialog only when it creates it: dialog 2 is made anew.
        activity.removeDialog(2);
        // Clearing the flag makes the loop wait for this request's dialog, not for one left over
        // from an earlier call.
        activity.showingTrackInfo = false;
        activity.onContextItemSelected(item);
        // Up to 200 rounds of 20 ms, about 4 s. Sleeping lets lookup threads and the HTTP server
        // run, and idling delivers what they post.
        for (int i = 0; i < 200 && !activity.showingTrackInfo; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field gives null, so assertNull checks that a line is hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTagsOfAssetAndWebFileAndStatusOfStream() throws Exception {
        // Track 0 is a bundled asset, so the "asset" key set up earlier supplies its artist tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Tone Maker");
        Dialog dialog = trackInfo(0);
        assertEquals("Low Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_line).getVisibility());
        // Title and description are still shown, and the album, with no tag, hides its heading and
        // line.
        assertEquals("A bundled tone at 220 Hz", text(dialog, R.id.description_text));

        // Track 3 is looked up by its URL, and its check for a null artist shows the asset's tag
        // did not carry over.
        ShadowMediaMetadataRetriever.addMetadata(track(3).url, METADATA_KEY_YEAR, "1999");
        dialog = trackInfo(3);
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.artist_text));

        // The fields are listeners, status, peak, max, unique and bitrate, then the title. Here
        // that gives 12 listeners, 9 unique, 128 kbps and "Song, with commas", whose commas stay
        // part of the title.
        page = "<html><body>12,1,30,100,9,128,Song, with commas</body></html>";
        track(4).url = streamUrl("/live");
        dialog = trackInfo(4);
        // The station name comes first, then the song; (?s) lets \s+ span a line break.
        assertTrue(text(dialog, R.id.title_text).matches("(?s)Example Radio\\s+Song, with commas"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void failedStatusPageIsRecordedAndNotFetchedAgain() throws Exception {
        // page is still null here, so the status page answers 404.
        track(4).url = streamUrl("/live");
        Dialog dialog = trackInfo(4);
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // On failure only the station name shows, and the stream URL is kept in lastFailedUrl.
        assertEquals(track(4).url, activity.lastFailedUrl);

        trackInfo(4);
        // Asking again for the same failed URL does not fetch, so the count stays at 1.
        assertEquals(1, fetches);

        // A 200 page that is not a status line is also a failure. The new URL is fetched once,
        // which makes 2, and lastFailedUrl becomes that URL.
        page = "<html><body>Server is busy</body></html>";
        track(4).url = streamUrl("/other");
        trackInfo(4);
        assertEquals(2, fetches);
        assertEquals(track(4).url, activity.lastFailedUrl);
    }

    @Test
    public void missingAssetShowsTitleOnlyAndCancelStopsLookup() throws Exception {
        // A bundled name that does not exist still gives the playlist's title and description,
        // with no tags.
        track(1).url = "missing.wav";
        Dialog dialog = trackInfo(1);
        assertEquals("Middle Tone", text(dialog, R.id.title_text));
        assertEquals("A bundled tone at 440 Hz", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        // From here on, AsyncTask work is dropped, so the next lookup stays pending while its
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        TrackInfoTask task = activity.trackInfoTask;
        // Cancelling the dialog cancels the task and clears both trackInfoTask and trackInfoItem,
        // which idling then lets finish.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertNull(activity.trackInfoItem);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotationDuringABundledTracksLookupWhileTheSavedPlaylistLoads() throws Exception {
        // The lookup for track 0 is left pending, so it is still running when the activity is
        // rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // An empty saved playlist file makes the rebuilt activity load a playlist as it starts.
        activity.openFileOutput("Audio589924_playlist.json", 0).close();
        Bundle state = new Bundle(), dialogs = new Bundle();
        activity.onSaveInstanceState(state);
        // Robolectric keeps shown dialogs out of the saved state: dialog 3 is entered as Android saves it.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // Fresh service instances are registered before the rebuilt activity binds.
        bindServices();
        Audio589924 rotated = Robolectric.buildActivity(Audio589924.class).setup(state).get();
        // The restored activity takes up the lookup again as an AssetInfoTask for the bundled
        // track.
        assertTrue(rotated.trackInfoTask instanceof AssetInfoTask);
    }

    @Test
    public void statusLineRules() throws Exception {
        // Six numbers, then everything after the sixth comma is the title: "A, B,C".
        TrackMetadata metadata = TrackMetadata.parse("1,2,3,4,5,6,A, B,C");
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, new int[]{metadata.currentListeners, metadata.streamStatus,
                metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate});
        assertEquals("A, B,C", metadata.getSongTitle());
        // With only six fields there is no title, so parse gives null; a first field that is not a
        // number also gives null.
        assertNull(TrackMetadata.parse("1,2,3,4,5,128"));
        assertNull(TrackMetadata.parse("a,2,3,4,5,6,Title"));

        // A lookup cancelled while it ran reports -2 and nothing else.
        int[] error = {0};
        // Any metadata delivered fails the test; only the error number is recorded.
        MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataLoader.MetadataCallback() {
            public void onMetadataLoaded(TrackMetadata metadata) {
                fail();
            }

            public void onLoadError(String url, int errorNo) {
                error[0] = errorNo;
            }
        });
        page = "0,1,2,3,4,5,Song";
        task.cancel(false);
        // doInBackground runs on the test thread with the task already cancelled. page holds a
        // valid status line, so the cancellation alone causes the error.
        task.doInBackground(streamUrl("/live"));
        assertEquals(-2, error[0]);
    }
}
