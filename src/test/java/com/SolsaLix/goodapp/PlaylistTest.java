/*
 * Checks Playlist's navigation, shuffle, save and load, and feed expansion. screen993 builds a
 * four-track playlist from resource arrays. The navigation tests move the current index under each
 * repeat mode. The loader test writes JSON to the app's files directory, reads it back, ages its
 * timestamp, then tries a missing file and a corrupt file. The expansion test serves an RSS feed
 * from a loopback server.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives four tracks, indexes 0 to 3, as the asserts below rely on.
     */
    private Playlist screen993() {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio307993/playlist_791088_712673_307993";
        return builder.addTracks(context, R.array.Audio307993_track_files, R.array.Audio307993_track_titles,
                R.array.Audio307993_track_descriptions, R.array.Audio307993_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = screen993();
        // With the default repeat mode nothing wraps: previous at index 0 returns false, and a
        // manual next at index 3 returns false and leaves the index at 3.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK replays the current track only on automatic advance; a manual next still moves
        // from 1 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: an automatic next from 3 gives 0, and previous from 0 gives
        // 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        final Playlist playlist = screen993();
        final Playlist other = screen993();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(2, playlist.getCurrentIndex());
        // seen is a bitmask of visited indexes, starting at 4 for current track 2. The three moves
        // must add bits 0, 1 and 3, giving 1 + 2 + 4 + 8 = 15. A fourth next then fails, so the
        // shuffled order has no repeats and no wrap.
        int seen = 1 << 2;
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
            seen |= 1 << playlist.getCurrentIndex();
        }
        assertEquals(15, seen);
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        // hasSameOrder is true for the playlist itself and for two separate unshuffled builds, and
        // false for null.
        assertTrue(playlist.hasSameOrder(playlist));
        assertTrue(other.hasSameOrder(screen993()));
        assertFalse(other.hasSameOrder(null));
    }

    @Test
    public void loaderSavesAndReadsBackAndReportsMissingBadAndStaleFiles() throws Exception {
        final Playlist saved = screen993();
        saved.setCurrentIndex(3);
        // Taken before the save, so the stored timestamp must lie between before and the time it
        // is read.
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        final Playlist read = loader.readPlaylist(context);
        // The read copy matches, keeps current index 3, and takes its folder from the part of the
        // path before the slash ("Audio307993").
        assertTrue(read.matches(saved));
        assertEquals(3, read.getCurrentIndex());
        assertEquals("Audio307993", read.folder);

        final File file = new File(context.getFilesDir(), "test_playlist.json");
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewrites the stored timestamp to two days earlier (2 × 86400000 ms). open reports that
        // stored value, so it now reads as more than a day old.
        Files.write(file.toPath(), json.put("timestamp", before - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertTrue(System.currentTimeMillis() - loader.timestamp > 86400000L);

        // open throws FileNotFoundException for a file that does not exist.
        try {
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Unparsable content makes open throw an IOException that is not a FileNotFoundException
        // and marks the loader as failed, so a bad file can be told apart from a missing one.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, "test_playlist.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void feedOnLoopbackServerExpandsIntoItsEpisodes() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Three items, one with a video enclosure. The asserts below show only the two audio
            // items become tracks.
            final byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>One</title><description>First</description>"
                    + "<enclosure url=\"http://host/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Video</title><enclosure url=\"http://host/v.mp4\" type=\"video/mp4\"/></item>"
                    + "<item><title>Two</title><enclosure url=\"http://host/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio307994/list", "list");
            // One entry per source in four parallel arrays. The asset stays a single item and the
            // feed becomes its two audio episodes, so 1 + 2 = 3 tracks. Episode "One" keeps its
            // description, and "Two" is a REMOTE_FILE at its enclosure URL.
            final Playlist playlist = expander.expand(new String[]{"tone_a.mp3", feed}, new String[]{"Tone", "Feed"},
                    new String[]{"", ""}, new String[]{"ASSET_FILE", "PODCAST_FEED"}).build();
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            assertEquals("http://host/2.mp3", playlist.getItemUri(2));
            assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(2).type);

            final Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio307994/list", "list");
            // The path gone.xml has no context on the server, so the expansion fails and build
            // returns null.
            assertNull(missing.expand(new String[]{feed.replace("feed", "gone")}, new String[]{""}, new String[]{""},
                    new String[]{"PODCAST_FEED"}).build());
        } finally {
            // Stopping the server in finally frees its port even when an assert fails.
            server.stop(0);
        }
    }
}
