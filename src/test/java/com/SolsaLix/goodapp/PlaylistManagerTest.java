/*
 * Runs Audio307992_PlaylistManager's intent handling on the test thread and checks which
 * broadcasts each action sends, in order, and which status it stores. handle calls onHandleIntent
 * directly, idles the main looper so local broadcasts arrive, reduces each action to its short
 * name and clears the receiver. The current playlist is static state shared across calls, so a
 * test sets it before an expand and clears it before checking a load.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio307992_PlaylistManager; the other three managers run the same steps. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcast actions are PREFIX + "broadcast." + name; handle cuts that whole length off,
     * leaving names such as "PLAYLIST_LOADED".
     */
    private static final String PREFIX = Audio307992_PlaylistManager.MESSAGE_ACTION_PREFIX;

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts();

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        broadcasts.register(context, filter);
    }

    @After
    public void tearDown() {
        broadcasts.unregister(context);
    }

    /**
     * Uses a fresh manager per call, so only state kept outside the instance (the current playlist
     * and the stored status) links one call to the next.
     */
    private List<String> handle(final Intent intent) {
        return handle(Robolectric.setupService(Audio307992_PlaylistManager.class), intent);
    }

    /**
     * Lets a test reuse one manager, for cases where something done to that instance earlier must
     * affect the handled intent.
     */
    private List<String> handle(final Audio307992_PlaylistManager manager, final Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> names = new ArrayList<>();
        for (final Intent broadcast : broadcasts.received) {
            names.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        // Clearing makes each call return only the broadcasts its own intent caused.
        broadcasts.received.clear();
        return names;
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedWithNotFound() {
        assertEquals("[PLAYLIST_NOT_LOADED]",
                handle(Audio307992_PlaylistManager.createLoadIntent(context, "missing.json")).toString());
        // A missing file is recorded as NOT_FOUND in the stored status, not only broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio307992_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandWithSaveThenLoadGivesTheExpandedTracks() {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio307992/playlist_test";
        // An expand needs a current playlist. A builder with just a path suffices, because the
        // tracks come from the resource arrays named in the intent.
        Audio307992_PlaylistManager.setCurrentPlaylist(builder.build());
        final Intent expand = new Intent(Audio307992_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio307992_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio307992_track_files)
                .putExtra(Audio307992_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio307992_track_titles)
                .putExtra(Audio307992_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio307992_track_descriptions)
                .putExtra(Audio307992_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio307992_track_types)
                .putExtra(Audio307992_PlaylistManager.EXTRA_FILENAME, "expanded.json")
                .putExtra(Audio307992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // With EXTRA_SAVE_AFTER_EXPANDING set, the save happens in the same handling, after the
        // expand.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(expand).toString());
        // Clearing the current playlist makes the asserts below see what the load read from
        // expanded.json, not the object left in memory by the expand.
        Audio307992_PlaylistManager.setCurrentPlaylist(null);

        final Intent load = new Intent(Audio307992_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio307992_PlaylistManager.EXTRA_FILENAME, "expanded.json");
        assertEquals("[PLAYLIST_LOADED]", handle(load).toString());
        final Playlist loaded = Audio307992_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio307992/playlist_test", loaded.id);
        // The file holds three tracks, the third titled "Live Radio", and the status after a
        // successful load is FRESH.
        assertEquals(3, loaded.size());
        assertEquals("Live Radio", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, Audio307992_PlaylistManager.readStatus(context));

        // A cancel that comes before the expand is handled ends it as cancelled, with one error.
        final Audio307992_PlaylistManager manager = Robolectric.setupService(Audio307992_PlaylistManager.class);
        // Only onStartCommand runs for the cancel, marking this instance before its next handled
        // intent. This is why the two-argument handle reuses the same manager.
        manager.onStartCommand(new Intent(Audio307992_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertEquals("[ERROR]", handle(manager, expand).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio307992_PlaylistManager.readStatus(context));
    }
}
