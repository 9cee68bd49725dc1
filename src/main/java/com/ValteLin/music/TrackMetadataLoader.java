package com.ValteLin.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the status of a SHOUTcast stream from the /7.html page of the server at the stream's host
 * and port.
 */
final class TrackMetadataLoader {
    /**
     * Non-greedy up to the first </body>. DOTALL lets the body span lines, and the tag matches in
     * any case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the result of a lookup. The loading task calls it on its background thread.
     */
    interface MetadataCallback {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * errorNo is -1 when the page can't be fetched, -2 when the lookup was cancelled and -3
         * when the page holds no status line.
         */
        void onLoadError(String url, int errorNo);
    }

    private TrackMetadataLoader() {
    }

    /**
     * Returns the stream's status, or null when the page holds no status line.
     */
    static TrackMetadata load(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        URL pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        ByteArrayOutputStream page = new ByteArrayOutputStream();

        // A SHOUTcast server sends the stream itself, not the page, to a client that is not a
        // browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];

            for (int count; (count = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, count);
            }
        } finally {
            // Runs after the stream is closed, and also when reading fails.
            connection.disconnect();
        }

        String text = page.toString("UTF-8");
        Matcher body = BODY.matcher(text);

        // A page with no body element is parsed whole.
        return TrackMetadata.parse(body.find() ? body.group(1) : text);
    }
}
