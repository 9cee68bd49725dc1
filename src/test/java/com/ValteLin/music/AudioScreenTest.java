/*
 * Robolectric tests of the Audio589924 screen on a 411 by 891 dp display. open() declares
 * AudioService and AudioCacheService unbindable, sets the activity up and drains the main looper.
 * The helpers then reach rows through the ListView that is the first child of R.id.recycler, drive
 * a row's long-press menu as an AlertDialog and read the share intent it starts. The tests cover
 * the five shipped tracks, the transport buttons, shuffle and repeat modes and their persistence,
 * the track menu, state kept across recreation, and the error toasts when no playlist has loaded.
 * One test builds the screen itself so that it can reach a paused track.
 */
package com.ValteLin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The audio screen's jobs, opened with no player service bound unless a test binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AudioScreenTest {
    /**
     * Tint of a control whose mode is on. For DIMMED below, each channel of the toolbar colour is
     * averaged with 0xff: 0x3f gives 0x9f, 0x51 gives 0xa8 and 0xb5 gives 0xda, so a dimmed
     * control is #9FA8DA.
     */
    private static final int WHITE = Color.WHITE;
    // The controls' tint for a mode that is off: white blended with the toolbar style's #3F51B5.
    private static final int DIMMED = Color.rgb((0x3f + 0xff) / 2, (0x51 + 0xff) / 2, (0xb5 + 0xff) / 2);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper's tasks due within the next 100 ms, so work the screen posts has run
     * before the asserts.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static <T extends Audio589924> T open(ActivityController<T> controller) {
        Application app = RuntimeEnvironment.getApplication();
        // With both services unbindable, bindService to them fails, and these tests see the screen
        // with no service connected.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // setup() takes the activity through create, start, postCreate, resume and visible; idling
        // afterwards lets the work they post finish.
        controller.setup();
        idle();
        return controller.get();
    }

    private static Audio589924 open() {
        return open(Robolectric.buildActivity(Audio589924.class));
    }

    private static Playlist playlist(Audio589924 a) {
        return ((TrackListAdapter) ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static View row(Audio589924 a, int index) {
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        // Only visible rows have child views, so the index is shifted by the first visible
        // position; a row scrolled off screen gives null.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Long-presses a track's row and returns the context menu dialog it opens. */
    private static AlertDialog trackMenu(Audio589924 a, int index) {
        // performLongClick returns true only when the long-press was handled, here by opening the
        // track's context menu.
        assertTrue(row(a, index).performLongClick());
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static List<String> choices(AlertDialog dialog) {
        List<String> titles = new ArrayList<>();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry in the dialog's list is the MenuItem itself, so its title gives the
            // choice's text in menu order.
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void choose(Audio589924 a, int index, int titleId) {
        AlertDialog dialog = trackMenu(a, index);
        // Picks by title rather than by position, so the test does not depend on the menu's order;
        // a title not in the menu gives index -1.
        shadowOf(dialog.getListView()).performItemClick(choices(dialog).indexOf(a.getString(titleId)));
        idle();
    }

    private static String sharedText(Audio589924 a) {
        // Takes the next started activity off the queue, so each call consumes one share.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openShowsTheShippedTracksAndIdleControls() {
        Audio589924 a = open();

        assertEquals(5, playlist(a).size());
        String[] titles = {"Low Tone", "Middle Tone", "High Tone", "Evening Song", "Example Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(a, i), R.id.track_row_title));
        }
        assertEquals("A live stream", text(row(a, 4), R.id.track_row_description));
        // Track 0 is current on open, so its row is activated, yet with nothing playing its state
        // icon stays hidden.
        assertTrue(row(a, 0).isActivated());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.track_row_state).getVisibility());

        // The controls show no track until one is played: zero time, play rather than pause, and
        // the seek bar disabled.
        assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.contentAdLayout).getVisibility());

        // Base class: title, no Up (no other activity of the app named), controls tinted from the toolbar style.
        ActionBar bar = a.getActionBar();
        assertEquals(a.getString(R.string.Audio589924_activity_title), bar.getTitle().toString());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(tint(WHITE), ((ImageView) a.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint(DIMMED), ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    /** A screen of its own class whose parent list names Audio589924. */
    public static class ChildScreen extends Audio589924 {
    }

    @Test
    public void upArrowShowsWhenTheParentListNamesAnotherActivityOfTheApp() {
        Audio589924 child = open(Robolectric.buildActivity(ChildScreen.class));

        // Masking with DISPLAY_HOME_AS_UP tests that one flag alone among the action bar's display
        // options.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, child.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void prevAndNextMoveTheSelectionAndRedraw() {
        Audio589924 a = open();

        a.findViewById(R.id.next).performClick();
        idle();
        assertEquals(1, playlist(a).currentIndex());
        assertTrue(row(a, 1).isActivated());
        assertFalse(row(a, 0).isActivated());

        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        idle();
        // Two prevs from index 1 go to 0 and then wrap to the last track, index 4 of five.
        assertEquals(4, playlist(a).currentIndex());
        assertTrue(row(a, 4).isActivated());
    }

    @Test
    public void shuffleAndRepeatModesToggleFromButtonsAndMenuAndLast() {
        Audio589924 a = open();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);

        // Each toggle shows a toast, flips the mode and retints the button: WHITE when on, DIMMED
        // when off.
        shuffle.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(a).shuffleMode);
        assertEquals(tint(WHITE), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist(a).shuffleMode);
        assertEquals(tint(DIMMED), shuffle.getColorFilter());

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] tints = {WHITE, WHITE, DIMMED};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The i-th click (from 0) lands on values()[(i+1)%3], so three clicks go round from
            // values()[0] and back to it; only the first shows the repeat-one icon.
            assertEquals(modes[(i + 1) % 3], playlist(a).repeatMode);
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(tint(tints[i]), repeat.getColorFilter());
        }

        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on); // handled stays false for shuffle items
        // These menu items set a mode directly rather than cycling it, and clickMenuItem returns
        // whether the item was handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(a).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(a).repeatMode);

        // A new activity reads back SHUFFLE and ALL_TRACKS, so the modes outlive the screen;
        // onPrepareOptionsMenu is called by hand to set the check marks from them.
        Audio589924 restarted = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(restarted).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(restarted).repeatMode);
        Menu menu = shadowOf(restarted).getOptionsMenu();
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTrackMenuAndOptionsMenu() {
        Audio589924 a = open();

        // The track menu shares the chosen track's title with its URL; the options menu shares
        // only the current track's title, here track 0.
        choose(a, 3, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Evening Song https://audio.example.com/files/evening.mp3"), sharedText(a));

        assertTrue(shadowOf(a).clickMenuItem(R.id.share));
        assertEquals(a.getString(R.string.listening_to, "Low Tone"), sharedText(a));
    }

    @Test
    public void trackMenuOffersInfoSoundsAndShareRingtoneOnlyWithTelephony() {
        Audio589924 a = open();
        List<String> all = new ArrayList<>();
        for (int id : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share}) {
            all.add(a.getString(id));
        }

        assertEquals(all, choices(trackMenu(a, 1)));

        // With no phone type the ringtone choice goes; remove(1) drops it by index, leaving track
        // info, notification, alarm and share.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        all.remove(1);
        assertEquals(all, choices(trackMenu(a, 1)));
    }

    @Test
    @Config(qualifiers = "w411dp-h300dp")
    public void gotoCurrentTrackScrollsToThePausedTrackOrShowsItsToast() {
        // Every data source reports a 3000 ms duration and finishes preparing after 100 ms, so the
        // shadow player can reach Paused.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        TrackInfoTest.bindServices();
        // Built without open(), so the services are not declared unbindable and the screen gets an
        // audioService to read.
        Audio589924 a = Robolectric.buildActivity(Audio589924.class).setup().get();
        idle();
        AudioService service = ReflectionHelpers.getField(a, "audioService");

        // Before any track has played, going to the current track only shows a toast that there is
        // none.
        assertTrue(shadowOf(a).clickMenuItem(R.id.goto_current_track));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        a.onTrackClick(3);
        PlaybackTest.handTo(service);
        idle();
        a.findViewById(R.id.pause).performClick();
        PlaybackTest.handTo(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        // At this test's 300 dp height, scrolling back to the top puts row 3 off screen, as the
        // null row below confirms.
        list.setSelection(0);
        idle();
        assertNull(row(a, 3));

        // Going to the paused track scrolls it back into view, and the toast count stays at 1, so
        // no second toast is shown.
        assertTrue(shadowOf(a).clickMenuItem(R.id.goto_current_track));
        idle();
        assertEquals("Evening Song", text(row(a, 3), R.id.track_row_title));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void rotationKeepsStatusTextAndSavedState() {
        ActivityController<Audio589924> controller = Robolectric.buildActivity(Audio589924.class);
        Audio589924 a = open(controller);
        Bundle saved = new Bundle();
        // StatusText holds the shown status, and each listed key is written even with no track
        // info on screen.
        controller.saveInstanceState(saved);

        String noTrack = a.getString(R.string.no_track);
        assertEquals(noTrack, saved.getString("StatusText"));
        assertTrue(saved.keySet().containsAll(Arrays.asList("LastBad7Html", "ShowingTrackInfo", "TrackInfoTitle",
                "TrackInfoAlbum", "TrackInfoArtist", "TrackInfoYear", "TrackInfoShoutcast", "TrackInfoDescription",
                "StartProgressWhenActionReady", "NeedRefreshAction", "PlaylistIsExpandable")));

        // recreate() runs a configuration change's save and restore; the new activity shows the
        // saved status text and has all five tracks again.
        controller.recreate();
        idle();
        Audio589924 rotated = controller.get();
        assertEquals(noTrack, text(rotated.getWindow().getDecorView(), R.id.track_title));
        assertEquals(5, playlist(rotated).size());
    }

    @Test
    public void prevNextAndShareWithNoPlaylistToastError() throws Exception {
        // A saved playlist makes the screen wait for the manager's load, so it has no playlist yet.
        assertTrue(new File(app.getFilesDir(), "Audio589924_playlist.json").createNewFile());
        Audio589924 a = open();
        String error = a.getString(R.string.error_no_playlist);

        a.findViewById(R.id.prev).performClick();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.next).performClick();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // A bare context item in group 4 reaches onContextItemSelected, which reports it handled
        // yet only toasts the error.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(a.onContextItemSelected(share));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Three toasts and no started activity: prev, next and the context item each stopped at
        // the missing playlist.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
