package com.ValteLin.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress to a listener that can stop it.
 */
public final class DownloadHelper {

    public interface ProgressListener {
        /** The number of bytes between two progress reports. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** Told the length of the file before the transfer starts; 0 when the server gives none. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Asks for the file with acceptHeader as the Accept header. An answer other than 200, or one
     * whose content type is among unacceptableMimeTypes, gives an IOException and no file. A
     * download stopped by the listener, or broken off, leaves no part of the file behind.
     */
    static void download(String fromUri, File toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Only 200 passes. Any other status, 206 included, fails before the output file is
            // created.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped, so "text/html; charset=utf-8" is compared as
                // "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable mime type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // A missing length comes back as -1 and is raised to 0, the value setTotalBytes
            // expects then.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            // Stays false until the transfer and the last report succeed; the finally below
            // deletes the file unless it is set.
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toPath);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Starting at -1 means an empty body still gets one final report of 0.
                long reported = -1;
                // Reports follow reads, not exact multiples: with an interval of 10000 and
                // 8192-byte reads, reports come at 16384, then at 32768.
                long nextReport = listener.getProgressInterval();
                boolean stopped = false;
                int count;
                // stopped is tested before each read, so a stop reads nothing more.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        stopped = listener.onProgress(progress);
                        reported = progress;
                        nextReport = progress + listener.getProgressInterval();
                    }
                }
                // The last report tells the whole length; a stop asked for then still wins.
                if (!stopped && progress != reported) {
                    stopped = listener.onProgress(progress);
                }
                // An exception from the listener or a read skips this line, so the file is deleted
                // then too.
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                // Runs after both streams are closed, so the deleted file is no longer open for
                // writing.
                if (!complete) {
                    toPath.delete();
                }
            }
        } finally {
            // Also runs when the status or type check throws, before any stream was opened.
            connection.disconnect();
        }
    }
}
