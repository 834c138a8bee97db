/*
 * Opens one HttpURLConnection, rejects non-200 responses and listed MIME types, then copies the
 * body to the file in 8192-byte reads. The listener gets the total first and progress at each
 * threshold, and can cancel at any report. Any exit before the end of the stream deletes the
 * partial file, and the connection is disconnected on every exit after it opens.
 */
package com.SolsaLix.goodapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file over HTTP GET. */
final class Downloader {

    interface ProgressListener {
        /** Bytes between two progress reports. */
        int getThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** Called before the body is read, with 0 when the length is unknown. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Fails on an HTTP error or a Content-Type listed as unacceptable. Returns normally when the
     * listener stops it; a stopped or failed download leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                // Must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Only the bare type is matched, in lower case: "Text/HTML; charset=UTF-8" becomes
            // "text/html". The collection must hold lower-case entries.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // An unknown length (-1) is passed on as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = listener.getThreshold();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With full 8192-byte reads and a threshold of 100000, the first report comes
                    // at 106496 bytes (13 reads). The next one is due at 206496.
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) {
                            // Returning here leaves complete false, so the finally block closes
                            // the streams and deletes the file.
                            return;
                        }
                        nextReport = bytes + listener.getThreshold();
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
