package com.ValteLin.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. url is the address it plays from: the file name in the app's assets
 * (under the playlist's folder) for an ASSET, an http(s) URL for a WEB file or a LIVE stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the lower-case names are the track types of the resource arrays.
     */
    public enum Source {
        ASSET, WEB, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The source of a track type "asset", "web" or "live"; any other type throws
         * IllegalArgumentException.
         */
        public static Source ofTrackType(String trackType) {
            // trim() lets " live " match; Locale.US keeps upper-casing the same on every device,
            // since in a Turkish locale "i" would not become "I".
            return valueOf(trackType.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its url is null, so sameTrack is false for it against any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; both must change together.
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        String sourceName = in.readString();
        // A null source round-trips as null; a name outside the enum throws
        // IllegalArgumentException.
        source = (sourceName != null ? Source.valueOf(sourceName) : null);
    }

    /**
     * Whether the track's address is shown with its title (as in the share text): for a file on
     * the web and a live stream. An asset's file name means nothing outside the app.
     */
    public boolean hasSubtitle() {
        return source == Source.WEB || source == Source.LIVE;
    }

    /**
     * Only files on the web are downloaded to the cache; assets are in the app and streams
     * never end.
     */
    public boolean isDownloadable() {
        return source == Source.WEB;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Whether a and b play the same thing: both given and their URLs equal apart from case,
     * surrounding blanks and a trailing slash.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.url == null || b.url == null) {
            return false;
        }

        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * An item with nothing set, which is the same track as no other.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The URL without surrounding blanks and without a trailing slash, so that "http://host/x/"
     * and "http://host/x" compare equal.
     */
    public static String normalizeUrl(String url) {
        String trimmed = url.trim();

        if (trimmed.endsWith("/")) {
            // Only one slash is dropped: "x//" becomes "x/".
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        return trimmed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
