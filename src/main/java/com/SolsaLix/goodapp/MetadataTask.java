/*
 * Fetches a Shoutcast status page on a worker thread and hands the callback, on the main thread,
 * either the parsed PlaylistResult or an error code followed by the empty result. doInBackground
 * records the URL and any error code in fields, and onPostExecute reads them after it returns.
 */
package com.SolsaLix.goodapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a Shoutcast stream's status: its server's 7.html page, whose body holds seven
 * comma-separated fields, CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. The song
 * title, last, may itself hold commas.
 */
class MetadataTask extends MetadataLoadTask<String, PlaylistResult> {

    /** The stream's URL is not one a status page can be asked for. */
    static final int ERROR_BAD_URL = -1;
    /** The server could not be reached or did not give the page: a later lookup may work. */
    private static final int ERROR_NO_PAGE = -2;
    /** The page is not a Shoutcast status. */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Greedy and DOTALL, so the group spans newlines from the first <body> to the last </body>;
     * case-insensitive, so <BODY> matches too.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Answers a lookup on the main thread. A failed lookup calls onError with the stream's URL and
     * the error code, ERROR_BAD_URL and ERROR_BAD_HTML meaning that this URL will never give a
     * status, then onResult with PlaylistResult.empty(), so that every lookup ends with onResult.
     */
    interface ResultCallback {

        void onResult(PlaylistResult result);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    /**
     * Written only when doInBackground returns null.
     */
    private int error;

    MetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        url = urls[0];
        final URL page;
        try {
            final URL stream = new URL(url);
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        }

        final String html;
        try {
            html = read(page);
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return null;
        }

        final Matcher body = BODY.matcher(html);
        // The limit of 7 leaves any further commas in the title, so "3,1,9,50,7,128,A, B" gives
        // "A, B" as the last field; a page with no body gives no fields.
        final String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        try {
            if (fields.length == 7) {
                return new PlaylistResult(fields);
            }
        } catch (NumberFormatException e) {
            // Falls through to the error below.
        }
        // Reached with fewer than seven fields, with no body, or when the constructor can't parse
        // a count field.
        error = ERROR_BAD_HTML;
        return null;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            callback.onError(url, error);
            result = PlaylistResult.empty();
        }
        callback.onResult(result);
    }

    private static String read(URL page) throws IOException {
        final URLConnection connection = page.openConnection();
        // A Shoutcast server sends the stream itself, not the page, to a client that is no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        final InputStream in = connection.getInputStream();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page bytes are decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
