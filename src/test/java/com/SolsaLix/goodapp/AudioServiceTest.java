/*
 * Drives AudioService under Robolectric and checks what it reports: its state, the local
 * broadcasts it sends, its foreground notification, and how a play request for a playlist not yet
 * in memory first starts a load through the playlist manager. setUp registers the two tone assets
 * with the shadow media player and subscribes a LocalBroadcasts receiver to three broadcast
 * actions. Each test then sends commands and reads the broadcast extras back through sent. After
 * every command the test idles the main looper, because the service's player callbacks and
 * broadcasts are delivered there.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every extra key, both on commands sent to the service and on the broadcasts
     * it sends back, so the state extra is EXTRA + "STATE".
     */
    private static final String EXTRA = "com.SolsaLix.goodapp.extra.";
    private static final String ID = "Audio307992/playlist_test";

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts();

    @Before
    public void setUp() throws IOException {
        // The host's part: asset descriptors (all in one package file) are told apart by their offsets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is given a 2000 ms duration and no preparation delay. It is keyed by the same
        // "asset@offset" string that the transform produces when the service opens that
        // descriptor, which is how the shadow player finds the info for the source.
        for (final String asset : new String[] {"tone_a.mp3", "tone_b.mp3"}) {
            // The descriptor is opened only to read its start offset; try-with-resources closes it
            // again.
            try (AssetFileDescriptor fd = context.getAssets().openFd("Audio307992/" + asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(2000, 0));
            }
        }
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED"}) {
            filter.addAction("com.SolsaLix.goodapp.broadcast." + action);
        }
        // register also adds the default category to this filter before subscribing.
        broadcasts.register(context, filter);
    }

    @After
    public void tearDown() {
        // Leaves no receiver registered with the LocalBroadcastManager once the test ends.
        broadcasts.unregister(context);
    }

    /**
     * Builds the playlist from four parallel string-array resources. Its path later serves as the
     * playlist id, as the second test's assert on getPlaylist().id shows.
     */
    static Playlist playlist992(final Context context) {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = ID;
        builder.activityClassName = "com.SolsaLix.goodapp.Audio307992";
        return builder.addTracks(context, R.array.Audio307992_track_files, R.array.Audio307992_track_titles,
                R.array.Audio307992_track_descriptions, R.array.Audio307992_track_types).build();
    }

    private AudioService serviceWithPlaylist() {
        final AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist992(context));
        return service;
    }

    /**
     * The intent carries only the track index, and is sent with flags 0 and startId 1. Idling
     * afterwards runs whatever the command queued on the main looper.
     */
    private void send(final AudioService service, final String action, final int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the named extra from each received broadcast, in arrival order, as text, so enum
     * states compare by name. Broadcasts without that extra are skipped, so sent("STATE") holds
     * only state values.
     */
    private List<String> sent(final String extra) {
        final List<String> values = new ArrayList<>();
        for (final Intent intent : broadcasts.received) {
            if (intent.hasExtra(EXTRA + extra)) {
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    @Test
    public void playOfAnAssetTrackBringsPlayingTheBroadcastsAndTheNotification() {
        final AudioService service = serviceWithPlaylist();
        // Index 1 is the second track, which the asserts show is titled "Tone B".
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.State.Playing, service.getState());
        // The state passes through Preparing before Playing, while the now-playing text is sent
        // only once.
        assertEquals("[Preparing, Playing]", sent("STATE").toString());
        assertEquals("[Tone B]", sent("NOW_PLAYING_TEXT").toString());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification reopens the activity class set in playlist992 and asks it to
        // auto-play the same track, index 1.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.SolsaLix.goodapp.Audio307992", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void playPendingIntentForAnUnloadedPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        // Saving first gives the load intent a file to read.
        new Playlist.PlaylistLoader(playlist992(context)).save(context, "Audio307992_playlist.json");
        final Intent load = Audio307992_PlaylistManager.createLoadIntent(context, "Audio307992_playlist.json");
        // Besides the track, the play intent names the playlist id and carries a PendingIntent
        // able to reload that playlist, for a service that does not have it in memory.
        final Intent play = new Intent("com.SolsaLix.goodapp.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio307992_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Tone B")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // Sending the PendingIntent records the play intent as a started service. buildService
        // then runs the service with exactly that recorded intent.
        PendingIntent.getService(context, 2, play, 0).send();

        final AudioService service = Robolectric.buildService(AudioService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1).get();
        // The next started service must be the load request, which shows the service asked for the
        // playlist before playing.
        final Intent loadStarted = shadowOf(context).getNextStartedService();
        assertEquals(Audio307992_PlaylistManager.ACTION_LOAD, loadStarted.getAction());
        // The manager is run by hand on that request; idling then lets the service act on the
        // finished load and start track 1.
        Robolectric.setupService(Audio307992_PlaylistManager.class).onHandleIntent(loadStarted);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("Tone B", service.getCurrentItem().title);
    }
}
