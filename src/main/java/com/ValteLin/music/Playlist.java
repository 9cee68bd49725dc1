package com.ValteLin.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order (as listed, or a shuffled order kept in
 * shuffledTracks) and a repeat mode. Indices are positions in tracks; -1 means no track.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * How the compact track data of a playlist is turned into tracks. AUTOMATIC: from the
     * resource arrays whenever the playlist is built or refreshed.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public String playlistId;
    public String name;
    public String className;
    /**
     * The assets folder that asset tracks are in; "" for the top of the assets.
     */
    public String folder = "";
    public int version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * write expects tracks and shuffledTracks to be non-null.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * Positions in tracks. Used only while its size equals the size of tracks; only the size is
     * checked.
     */
    public List<Integer> shuffledTracks = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The compact track data the tracks were made from: parallel arrays of file (or URL), title,
     * description and track type; null when the playlist was not built from such data.
     */
    public String[] filesList;
    public String[] titlesList;
    public String[] descriptionsList;
    public String[] trackTypesList;

    /**
     * setIndex keeps this at -1 or a position in tracks; a load resets a saved index outside
     * tracks.
     */
    private int index = -1;

    Playlist() {
    }

    /**
     * The playlist that loader has read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist is null until a load finishes or a playlist is given, and then this
        // throws NullPointerException. context is not used.
        Playlist loaded = loader.playlist;

        playlistId = loaded.playlistId;
        name = loaded.name;
        className = loaded.className;
        folder = loaded.folder;
        version = loaded.version;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        expandMode = loaded.expandMode;
        // The lists and arrays are shared with the loaded playlist, not copied.
        tracks = loaded.tracks;
        shuffledTracks = loaded.shuffledTracks;
        filesList = loaded.filesList;
        titlesList = loaded.titlesList;
        descriptionsList = loaded.descriptionsList;
        trackTypesList = loaded.trackTypesList;
        // Assigned directly, since load already brought the index into range. playerState is not
        // saved, so it stays Stopped.
        index = loaded.index;
    }

    /**
     * Whether a saved playlist file is in the app's files folder.
     */
    public static boolean hasSaved(Context context) {
        // list() gives null when the folder cannot be read, which counts as no saved playlist.
        String[] names = context.getFilesDir().list();

        if (names != null) {
            for (String fileName : names) {
                // Any file with this ending counts, whichever playlist it holds.
                if (fileName.endsWith("_playlist.json")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Called before playlists are compared field by field. A Playlist needs nothing set up for
     * that, so there is nothing to do.
     */
    public static void prepare() {
    }

    public int currentIndex() {
        return index;
    }

    public AudioItem current() {
        return itemAt(index);
    }

    public AudioItem itemAt(int trackIndex) {
        return isValidIndex(trackIndex) ? tracks.get(trackIndex) : null;
    }

    public String urlAt(int trackIndex) {
        AudioItem item = itemAt(trackIndex);
        return item != null ? item.url : null;
    }

    public int size() {
        return tracks.size();
    }

    /**
     * Makes trackIndex the current track; an index that names no track is ignored.
     */
    public void setIndex(int trackIndex) {
        if (isValidIndex(trackIndex)) {
            index = trackIndex;
        }
    }

    public boolean isValidIndex(int trackIndex) {
        return trackIndex >= 0 && trackIndex < tracks.size();
    }

    /**
     * Whether trackIndex names a track that has something to play.
     */
    public boolean isPlayableIndex(int trackIndex) {
        String url = urlAt(trackIndex);
        // A track with a null or empty url is not playable.
        return url != null && url.length() > 0;
    }

    /**
     * Whether other is this same playlist (the same playlistId), whatever its tracks and modes.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null match.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public void previous() {
        int count = size();

        // With no tracks the index stays as it is.
        if (count > 0) {
            // Adding count keeps the operand of % nonnegative: at position 0 of 5, (0 - 1 + 5) % 5
            // = 4, the last position.
            index = trackAt((orderPosition() - 1 + count) % count);
        }
    }

    /**
     * Moves to the next track in play order. MANUAL and ALL_TRACKS go from the last track to the
     * first; ONE_TRACK keeps a track that ended. With repeat OFF the end of the order is the end
     * of play: false, and the index stays. Also false for an empty playlist.
     */
    public boolean advance(AdvanceReason reason) {
        int count = size();

        if (count == 0) {
            return false;
        }

        if (reason == AdvanceReason.TRACK_ENDED) {
            // Only a track that ended repeats; a MANUAL advance moves on.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }

            // The end is the last position of play order, which in shuffle is the last entry of
            // shuffledTracks, not the last track.
            if (repeatMode == RepeatMode.OFF && orderPosition() == count - 1) {
                return false;
            }
        }

        // From position 4 of 5, (4 + 1) % 5 = 0 wraps to the first. With no current track (-1)
        // this gives position 0.
        index = trackAt((orderPosition() + 1) % count);
        return true;
    }

    /**
     * Makes a new random order with the current track first, so that the rest of the order plays
     * every other track once.
     */
    public void reshuffle() {
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < tracks.size(); ++i) {
            // Left out here and put first below, so the current track is not in the order twice.
            if (i != index) {
                order.add(i);
            }
        }

        Collections.shuffle(order);

        // With no valid current track every track is shuffled and none goes first.
        if (isValidIndex(index)) {
            order.add(0, index);
        }

        shuffledTracks = order;
    }

    /**
     * Whether play follows shuffledTracks: in SHUFFLE mode while it holds every track.
     */
    private boolean inShuffledOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledTracks != null && shuffledTracks.size() == tracks.size();
    }

    /**
     * The current track's place in play order (-1 when there is none).
     */
    private int orderPosition() {
        // index is boxed, so indexOf finds the value, not a position; a value missing from
        // shuffledTracks gives -1.
        return inShuffledOrder() ? shuffledTracks.indexOf(index) : index;
    }

    private int trackAt(int position) {
        // position must be in 0..size()-1; the callers bring it into range with %.
        return inShuffledOrder() ? shuffledTracks.get(position) : position;
    }

    /**
     * Builds a playlist from compact track data, the four parallel arrays of the resources.
     */
    public static class PlaylistBuilder {

        public enum BuilderSource {
            RESOURCES
        }

        public String playlistId;
        public String name;
        public BuilderSource source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * The tracks come from the arrays given to setTracks, so building needs nothing from the
         * context.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Same index, same track: files[i] is the asset file name or the URL, trackTypes[i] one of
         * "asset", "web" or "live".
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        /**
         * The playlist of the tracks set (none if setTracks was not called), at its first track,
         * with a shuffled order made.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();

            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.filesList = files;
            playlist.titlesList = titles;
            playlist.descriptionsList = descriptions;
            playlist.trackTypesList = trackTypes;

            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    // Each of the other arrays needs at least files.length entries, or this throws
                    // ArrayIndexOutOfBoundsException.
                    playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.ofTrackType(trackTypes[i])));
                }
            }

            // Ignored when there are no tracks, which leaves the index at -1. It comes before
            // reshuffle so that track 0 starts the shuffled order.
            playlist.setIndex(0);
            playlist.reshuffle();
            return playlist;
        }
    }

    /**
     * Writes a playlist to a file of the app's files folder and reads it back. The file holds a
     * header, the time of saving and the whole playlist but its player state.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * load rejects a file that does not start with this number.
         */
        private static final int MAGIC = 0x504c5354;
        /**
         * load accepts only this value, so it must change whenever write changes its field order.
         */
        private static final int FORMAT_VERSION = 1;

        public volatile State state = State.PENDING;
        /**
         * When the playlist was saved (System.currentTimeMillis()).
         */
        public long timestamp;

        Playlist playlist;

        /**
         * A loader to read a playlist with load.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader to write playlist with write.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True only once the loader was cancelled, so its result is not to be used.
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // Kept on the loader as well, so timestamp holds the saving time after write.
            timestamp = System.currentTimeMillis();

            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeLong(timestamp);
            writeString(out, playlist.playlistId);
            writeString(out, playlist.name);
            writeString(out, playlist.className);
            writeString(out, playlist.folder);
            // Enums are stored by name, so renaming a constant makes load fail on older files;
            // reordering constants does not.
            out.writeUTF(playlist.shuffleMode.name());
            out.writeUTF(playlist.repeatMode.name());
            out.writeUTF(playlist.expandMode.name());
            out.writeInt(playlist.version);
            // Saved as it is; load moves an index outside tracks to the first track.
            out.writeInt(playlist.index);

            // Fields are written in exactly the order load reads them back.
            out.writeInt(playlist.shuffledTracks.size());
            for (int track : playlist.shuffledTracks) {
                out.writeInt(track);
            }

            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeString(out, item.url);
                writeString(out, item.title);
                writeString(out, item.description);
                // Written with writeUTF, not writeString, so source must not be null.
                out.writeUTF(item.source.name());
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
            }

            // A length of -1 keeps a null array apart from an empty one.
            writeStrings(out, playlist.filesList);
            writeStrings(out, playlist.titlesList);
            writeStrings(out, playlist.descriptionsList);
            writeStrings(out, playlist.trackTypesList);
        }

        /**
         * Reads the playlist saved in fileName of the app's files folder. No such file throws
         * FileNotFoundException; a file that is not a whole playlist sets FAILED and throws
         * IOException. A cancel while reading ends the read with the state left CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            // Overwrites an earlier CANCELLED, so only a cancel made during this load counts.
            state = State.RUNNING;

            DataInputStream in;

            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }

            try {
                // || runs left to right, so the version is read only once the magic number
                // matches.
                if (in.readInt() != MAGIC || in.readInt() != FORMAT_VERSION) {
                    throw new IOException("Not a playlist file: " + fileName);
                }

                Playlist loaded = new Playlist();

                timestamp = in.readLong();
                loaded.playlistId = readString(in);
                loaded.name = readString(in);
                loaded.className = readString(in);
                loaded.folder = readString(in);
                // An unknown name throws IllegalArgumentException, which the catch below turns
                // into an IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                loaded.repeatMode = RepeatMode.valueOf(in.readUTF());
                loaded.expandMode = ExpandMode.valueOf(in.readUTF());
                loaded.version = in.readInt();
                loaded.index = in.readInt();

                // Only the sign of the count is checked; a count larger than the file holds ends
                // in EOFException.
                for (int i = readCount(in); i > 0; --i) {
                    loaded.shuffledTracks.add(in.readInt());
                }

                // Cancel is checked once per track; a cancel leaves playlist as it was.
                for (int i = readCount(in); i > 0 && state != State.CANCELLED; --i) {
                    // Arguments are evaluated left to right, so url, title and description are
                    // read in the order write wrote them.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), AudioItem.Source.valueOf(in.readUTF()));

                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    loaded.tracks.add(item);
                }

                if (state == State.CANCELLED) {
                    return;
                }

                loaded.filesList = readStrings(in);
                loaded.titlesList = readStrings(in);
                loaded.descriptionsList = readStrings(in);
                loaded.trackTypesList = readStrings(in);

                // An index outside tracks becomes 0, or -1 when no tracks were read.
                if (!loaded.isValidIndex(loaded.index)) {
                    loaded.index = -1;
                    loaded.setIndex(0);
                }

                // Set only once the whole file has been read, so a failed read never replaces an
                // earlier playlist.
                playlist = loaded;

                // A cancel made after the track loop still leaves CANCELLED, even though playlist
                // is already set.
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            } catch (IOException | IllegalArgumentException e) {
                state = State.FAILED;
                throw (e instanceof IOException ? (IOException) e : new IOException("Bad playlist file: " + fileName, e));
            } finally {
                // Also runs on the cancel return and on failure.
                in.close();
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A flag comes before each string because writeUTF cannot write null; readString reads
            // it back.
            out.writeBoolean(value != null);

            if (value != null) {
                // writeUTF allows at most 65535 encoded bytes; a longer value throws
                // UTFDataFormatException.
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
            out.writeInt(values != null ? values.length : -1);

            if (values != null) {
                for (String value : values) {
                    writeString(out, value);
                }
            }
        }

        private static String[] readStrings(DataInputStream in) throws IOException {
            int count = in.readInt();

            // -1 is the null array that writeStrings writes; any lower count is corrupt.
            if (count < -1) {
                throw new IOException("Bad list length " + count);
            }

            if (count == -1) {
                return null;
            }

            String[] values = new String[count];

            for (int i = 0; i < count; ++i) {
                values[i] = readString(in);
            }

            return values;
        }

        private static int readCount(DataInputStream in) throws IOException {
            int count = in.readInt();

            // The counted lists are never written as null, so -1 is corrupt here.
            if (count < 0) {
                throw new IOException("Bad list length " + count);
            }

            return count;
        }
    }

    /**
     * Turns compact track data into a new playlist of the same identity.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * The compact data of the playlist being expanded; expand falls back on each of them for
         * an array it is given as null.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final String playlistId;
        private final String name;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * A builder of the playlist of these parallel arrays, with this expander's identity and
         * name. Once cancelled, the result is not to be used (isCancelled()).
         */
        public PlaylistBuilder expand(String[] fnames, String[] titles, String[] descs, String[] types) {
            // RUNNING and DONE are set only when not cancelled, so a cancel made before or during
            // expand is kept.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }

            // PlaylistBuilder does not use its context, so null is enough.
            PlaylistBuilder builder = new PlaylistBuilder(null);

            builder.playlistId = playlistId;
            builder.name = name;
            builder.source = PlaylistBuilder.BuilderSource.RESOURCES;
            // Each array falls back on its own field alone: a null fnames takes files while the
            // other arrays given are still used.
            builder.setTracks(fnames != null ? fnames : files,
                    titles != null ? titles : this.titles,
                    descs != null ? descs : descriptions,
                    types != null ? types : trackTypes);

            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }

            // Returned even when cancelled; the caller checks isCancelled() before building.
            return builder;
        }
    }
}
