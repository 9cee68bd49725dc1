/*
 * Checks the Playlist rules built from parallel string arrays by PlaylistBuilder: track types,
 * index bounds, moving forward and back under each repeat and shuffle mode, and identity matching.
 * Each test builds its own playlist, so no state is shared between them.
 */
package com.ValteLin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ValteLin.music.Playlist.AdvanceReason;
import com.ValteLin.music.Playlist.RepeatMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules the audio screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Makes count asset tracks named tone0.wav, tone1.wav and so on, with empty descriptions; a
     * count of 0 gives an empty playlist.
     */
    private static Playlist build(String id, int count) {
        String[] files = new String[count], titles = new String[count], descs = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            titles[i] = "T" + i;
            descs[i] = "";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistId = id;
        builder.setTracks(files, titles, descs, types);
        return builder.build();
    }

    @Test
    public void buildsTracksOfEachTypeAtTheFirstTrack() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.setTracks(new String[] {"tone1.wav", "https://h/a.mp3", "http://h:8000/live"},
                new String[] {"A", "W", "L"}, new String[] {"", "web", ""}, new String[] {"asset", "web", "live"});
        Playlist p = builder.build();

        assertEquals(0, p.currentIndex());
        // An asset track is not downloadable; the web track, the only one with a non-empty
        // description, is the one with a subtitle.
        assertTrue(p.itemAt(0).isAsset() && !p.itemAt(0).isDownloadable() && !p.itemAt(0).hasSubtitle());
        assertTrue(p.itemAt(1).isDownloadable() && p.itemAt(1).hasSubtitle() && !p.itemAt(1).source.isLive());
        assertTrue(p.itemAt(2).source.isLive() && !p.itemAt(2).isDownloadable());
        assertEquals("http://h:8000/live", p.urlAt(2));
        // Indexes past the end give null rather than throwing, and -1 is not playable.
        assertNull(p.itemAt(3));
        assertFalse(p.isPlayableIndex(-1));

        // An out-of-range index is ignored, so the current index stays at 0; an empty playlist
        // reports -1.
        p.setIndex(3);
        assertEquals(0, p.currentIndex());
        assertEquals(-1, new Playlist.PlaylistBuilder(null).build().currentIndex());
    }

    /**
     * A type other than asset, web or live makes one of these calls throw
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownTrackTypeIsRefused() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.setTracks(new String[] {"x"}, new String[] {"x"}, new String[] {"x"}, new String[] {"video"});
        builder.build();
    }

    @Test
    public void manualAdvanceAndPreviousWrapAtBothEndsInEveryRepeatMode() {
        for (RepeatMode mode : RepeatMode.values()) {
            Playlist p = build("p", 3);
            p.repeatMode = mode;

            // Manual moves wrap in every repeat mode: with three tracks, previous from 0 goes to 2
            // and advance from 2 goes to 0.
            p.previous();
            assertEquals(2, p.currentIndex());
            assertTrue(p.advance(AdvanceReason.MANUAL));
            assertEquals(0, p.currentIndex());
            assertTrue(p.advance(AdvanceReason.MANUAL));
            assertEquals(1, p.currentIndex());
        }
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist p = build("p", 3);
        p.setIndex(1);
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.currentIndex());
        // With repeat off, the end of the last track returns false and leaves the index at 2.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.currentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.currentIndex());

        // ONE_TRACK keeps the same index on each track end: 0 stays 0 and 2 stays 2.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.currentIndex());
        p.setIndex(2);
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.currentIndex());

        // An empty playlist cannot advance.
        assertFalse(build("empty", 0).advance(AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleFollowsTheShuffledOrderFromTheCurrentTrack() {
        Playlist p = build("p", 6);
        p.setIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.reshuffle();

        // The shuffled order starts at the current index 4 and holds each index 0 to 5 exactly
        // once.
        List<Integer> order = new ArrayList<>(p.shuffledTracks);
        assertEquals(4, (int) order.get(0));
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

        for (int i = 1; i < 6; i++) {
            assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
            assertEquals(order.get(i), Integer.valueOf(p.currentIndex()));
        }
        // Repeat off: the end of the shuffled order ends play.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        // A manual advance at the end of the shuffled order wraps to its start, 4, and previous
        // from there wraps to its last entry.
        p.advance(AdvanceReason.MANUAL);
        assertEquals(4, p.currentIndex());
        p.previous();
        assertEquals(order.get(5), Integer.valueOf(p.currentIndex()));

        // Back to the listed order.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setIndex(4);
        p.advance(AdvanceReason.MANUAL);
        assertEquals(5, p.currentIndex());
    }

    @Test
    public void matchesComparesIdentityOnly() {
        Playlist p = build("Audio589924/one", 3);

        // Only the playlistId is compared, so a playlist with the same id and one track still
        // matches.
        assertTrue(p.matches(build("Audio589924/one", 1)));
        assertFalse(p.matches(build("Audio589924/two", 3)));
        assertFalse(p.matches(null));
    }
}
