package com.ValteLin.music;

/**
 * The status of a SHOUTcast stream, as its server tells it in the status line of /7.html.
 */
final class TrackMetadata {
    /**
     * All counts are 0 and the title is empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The shared "no data" marker, compared by reference.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
     * The song title is the rest of the line, commas and all. Returns null for a line with fewer
     * fields or a field that is not a number.
     */
    static TrackMetadata parse(String statusLine) {
        // The limit of 7 keeps commas in the title: "12,1,30,100,10,128,Song, Part 2" gives the
        // title "Song, Part 2". Only the whole line and each number are trimmed, not the title.
        String[] fields = statusLine.trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        TrackMetadata metadata = new TrackMetadata();

        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        // Set only after all six numbers have parsed, so no half-filled result is returned.
        metadata.songTitle = fields[6];
        return metadata;
    }
}
