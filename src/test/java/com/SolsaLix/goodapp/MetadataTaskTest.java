/*
 * Runs MetadataTask against a loopback HTTP server and records the order of its callbacks. Every
 * failed lookup first calls onError with the URL and a negative code, then onResult with the
 * shared empty PlaylistResult. The single test covers three failures: a page without the expected
 * data (-3), a non-HTTP scheme (-1) and a stopped server (-2). The server answers only /7.html,
 * with whatever page holds at that moment.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String page;
    private String streamUrl;

    private final List<String> calls = new ArrayList<>();
    private PlaylistResult result;

    private final MetadataTask.ResultCallback callback = new MetadataTask.ResultCallback() {
        @Override
        public void onResult(PlaylistResult playlistResult) {
            calls.add("result");
            result = playlistResult;
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get waits up to ten seconds for the background work. Idling then runs the completion posted
     * to the main looper, which is where the callbacks fire.
     */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clearing first makes calls show only this lookup's callbacks.
     */
    private void lookUp(String url) throws Exception {
        calls.clear();
        await(new MetadataTask(callback).execute(url));
    }

    @Test
    public void failedLookupsReportTheirCodeThenTheEmptyResult() throws Exception {
        page = "<html><body>Server offline</body></html>";
        lookUp(streamUrl);
        assertEquals("[error " + streamUrl + " -3, result]", calls.toString());
        // assertSame holds because empty() hands out one shared instance.
        assertSame(PlaylistResult.empty(), result);

        // An rtsp URL fails with -1, a different code from the unreadable page.
        lookUp("rtsp://127.0.0.1/live");
        assertEquals("[error rtsp://127.0.0.1/live -1, result]", calls.toString());

        // With the server stopped the connection itself fails, giving -2.
        server.stop(0);
        lookUp(streamUrl);
        assertEquals("[error " + streamUrl + " -2, result]", calls.toString());
        assertSame(PlaylistResult.empty(), result);
    }
}
