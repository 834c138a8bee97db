/*
 * Starts AudioCacheService with intents, as the app does, then runs by hand the worker
 * IntentService it starts (FileDownloader, AudioCacheSaver or AudioCacheLoader) and waits for the
 * local broadcasts they send back. An HTTP server on a loopback port chosen in setUp serves each
 * test's bodies through serve and records the Accept header it receives. Work that finishes on
 * other threads lands on the main looper, which await idles until the wanted action appears or ten
 * seconds pass.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache's jobs, run through the services as the app starts them, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extra keys, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.SolsaLix.goodapp.extra.";
    /**
     * Prefix of the cache's actions and broadcasts, for example CACHE + "action.DOWNLOAD" and
     * CACHE + "broadcast.SAVED".
     */
    private static final String CACHE = "com.SolsaLix.goodapp.AudioCache.";

    /**
     * Gathers each broadcast that matches setUp's filter into received.
     */
    private final LocalBroadcasts broadcasts = new LocalBroadcasts();
    private Application app;
    private HttpServer server;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; serve reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a handler that waits, like the one in the cancel test, from blocking
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Registered for the downloader's progress and the five cache outcomes before any job
        // starts, so no broadcast is missed.
        IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        broadcasts.register(app, filter);
        // Only created here; each test starts its commands through controller.withIntent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Registers a handler at path that answers 200 with the given Content-Type and body, and
     * returns the full URL to that path.
     */
    private String serve(String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length is declared, so the client reads exactly the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * AUTOPLAY is true only when a pending intent is given; startCommand(0, 1) uses start id 1.
     */
    private void start(String action, String uri, PendingIntent autoplay) {
        controller.withIntent(new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay))
                .startCommand(0, 1);
    }

    /** Runs the worker service the cache service started last. */
    private void runStarted(Class<? extends android.app.IntentService> worker) {
        // Takes the intent the cache service last passed to startService and handles it
        // synchronously on the test thread.
        Robolectric.buildIntentService(worker, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    /** Runs the main looper until the broadcast arrives, as work from other threads lands there. */
    private Intent await(String action) throws InterruptedException {
        // Polls every 5 ms for up to 10 s. Broadcasts from earlier jobs stay in received, so
        // callers clear it when an action may arrive a second time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts.received) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Serves audio at /a.mp3, starts a download and runs the downloader, returning the URL once a
     * DOWNLOADED broadcast names it.
     */
    private String download(byte[] audio, PendingIntent autoplay) throws InterruptedException {
        String uri = serve("/a.mp3", "audio/mpeg", audio);
        start("DOWNLOAD", uri, autoplay);
        runStarted(FileDownloader.class);
        assertEquals(uri, await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        return uri;
    }

    @Test
    public void downloadPutsTheFileIntoTheCacheAndAutoplays() throws Exception {
        byte[] audio = "ID3 tone".getBytes("UTF-8");
        // A broadcast PendingIntent lets the test see the autoplay fire as an app broadcast.
        String uri = download(audio, PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0));

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(new File(service.cache.getDirectory()), new File(item.path).getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asked again, the cached file is reported and no download keeps the service in the foreground.
        start("DOWNLOAD", uri, null);
        // No runStarted here: ALREADY_IN_CACHE comes from the cache service itself.
        assertEquals(item.path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked to overwrite after the server's file changed, it fetches the new body into a free path.
        server.removeContext("/a.mp3");
        byte[] newer = "ID3 newer tone".getBytes("UTF-8");
        serve("/a.mp3", "audio/mpeg", newer);
        // Start id 2; OVERWRITE asks for a fresh fetch although the file is cached.
        controller.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true)).startCommand(0, 2);
        // Cleared so the earlier DOWNLOADED cannot satisfy the await below.
        broadcasts.received.clear();
        runStarted(FileDownloader.class);
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The item now points at the newly written path.
        assertEquals(path, service.getItem(uri).path);
        assertArrayEquals(newer, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        // 100 zero bytes.
        String uri = download(new byte[100], null);
        File file = new File(service.getCachedPath(uri));

        // Deleting a local file needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start("DELETE", uri, null);
        // DELETED carries the removed file's path.
        assertEquals(file.getPath(), await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void anHtmlAnswerEndsInAnError() throws Exception {
        // An HTML Content-Type served at an .mp3 path.
        String uri = serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        start("DOWNLOAD", uri, null);
        runStarted(FileDownloader.class);

        // The error message, under FILE, names the refused type, and no file is left at the cached
        // path.
        String message = await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // One latch holds the server at chunk 40 until the cancel is sent; the other opens when a
        // write fails because the client has gone.
        final CountDownLatch cancelSent = new CountDownLatch(1);
        final CountDownLatch clientGone = new CountDownLatch(1);
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, with no fixed end.
            exchange.sendResponseHeaders(200, 0);
            byte[] chunk = new byte[64 * 1024];
            try (OutputStream out = exchange.getResponseBody()) {
                // Up to 1024 chunks of 64 KiB, 64 MiB in all, far more than the test lets through.
                for (int i = 0; i < 1024; i++) {
                    // Pauses after 40 chunks, 2.5 MiB, until the test has sent its cancel.
                    if (i == 40) {
                        cancelSent.await();
                    }
                    out.write(chunk);
                }
            } catch (IOException e) {
                clientGone.countDown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        start("DOWNLOAD", uri, null);
        // Kept so the real download can be run later, after the cancels made while idle.
        Intent download = shadowOf(app).getNextStartedService();
        // Cancels while the downloader is idle: one for this address matches nothing and reports
        // nothing; one with no extras, for all downloads, stops the downloader.
        service.cancelDownload(uri);
        runStarted(FileDownloader.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
        ServiceController<FileDownloader> idle = Robolectric.buildService(FileDownloader.class).create()
                .withIntent(new Intent("com.SolsaLix.goodapp.FileDownloader.action.CANCEL")).startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());

        // The real download is built from the kept intent; the PROGRESS broadcast shows it is
        // under way.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.startCommand(0, 1);
        await("com.SolsaLix.goodapp.FileDownloader.broadcast.PROGRESS");

        // This cancel targets a running download and reaches the downloader as its second start.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The downloader stopped itself; Android then destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Destroyed as the system would do; the server is then released, and its next write fails.
        downloader.destroy();
        cancelSent.countDown();

        // The client has closed the connection, and the item ends CANCELLED.
        assertTrue(clientGone.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() throws Exception {
        // This URL is never fetched: the item's fields are set directly, to see each one survive a
        // save and a load.
        String uri = "http://127.0.0.1/a.mp3";
        service.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
        service.setItemDownloaded(uri, true);
        service.setItemProgress(uri, 42);
        service.cache.setPath(uri, "/music/a.mp3");
        // SAVE_CACHE starts AudioCacheSaver for the named file.
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"))
                .startCommand(0, 2);
        runStarted(AudioCacheSaver.class);
        await(CACHE + "broadcast.SAVED");

        // A change to the next file while the last one saves is still saved when the service ends.
        service.selectFile("audio_cache.dat");
        service.selectFile("other.dat");
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.CacheStatus.READY);
        broadcasts.received.clear();
        runStarted(AudioCacheSaver.class);
        await(CACHE + "broadcast.SAVED");
        controller.destroy();
        shadowOf(app).getNextStartedService(); // other.dat's loader
        assertEquals("other.dat", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));

        // The registry is static and outlives the destroyed service; the file is registered again
        // with null before the fresh service loads it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        Intent load = new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        fresh.withIntent(load).startCommand(0, 1);
        runStarted(AudioCacheLoader.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Loaded, though not the current file, it can be loaded again.
        fresh.withIntent(load).startCommand(0, 2);
        assertEquals("audio_cache.dat", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));

        // Read through the static registry: status, downloaded flag, progress and path all came
        // back from the saved file.
        CacheItem item = AudioCacheService.getCache("audio_cache.dat").getItem(uri);
        assertEquals(CacheItem.CacheStatus.QUEUED, item.status);
        assertTrue(item.downloaded);
        assertEquals(42, item.progress);
        assertEquals("/music/a.mp3", item.path);
    }
}
