/*
 * Runs each screen's everyday jobs under Robolectric, once for each row that screens() returns.
 * The constructor reads the screen's track arrays by name, and setUp registers every track with
 * the media player and tag reader shadows. setUp also starts a local HTTP server for /7.html,
 * sends every proxy choice to it, and then launches the screen through ScreenHost. Tests act
 * through ScreenHost (taps, menus, and deliver for started service intents) and check AudioService
 * state, views, toasts and dialogs. statusPage, statusAnswer and statusRequests are shared with
 * the server's threads, and tearDown puts the system's proxies back.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each screen, used as a user uses it; the tracks are the screen's own arrays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenHost.PlatformDialogs.class)
public class ScreenJobsTest {

    /** Each screen with a file track that has another file after it, and its live stream's row. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen class name, the index of a file track with a file after it,
        // and the live row's index. For example, Audio307993 uses tracks 2 and 3 as files and 1 as
        // live; the runner names each run after the first value.
        return Arrays.asList(new Object[][] {{"Audio307990", 0, 2}, {"Audio307992", 0, 2}, {"Audio307993", 2, 1}});
    }

    /**
     * Used as the prefix of resource names and asset folders, and to find the class to launch.
     */
    private final String name;
    private final int file;
    private final int live;
    /**
     * Field initializers run before the constructor body, so the constructor's array calls can
     * already use host.app.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Captured before setUp replaces the default selector, so that tearDown can restore it.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /**
     * Incremented on server threads and read on the test thread, hence atomic.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    /**
     * Read on a server thread; it must be set before any request reaches /7.html, or getBytes
     * fails on null.
     */
    private volatile String statusPage;
    /**
     * A count of zero lets await return at once; a test swaps in a latch of one to hold an answer
     * back until countDown.
     */
    private volatile CountDownLatch statusAnswer = new CountDownLatch(0);
    /**
     * files, titles, descriptions and types are parallel, indexed by row position.
     */
    private final String[] files;
    private final String[] titles;
    private final String[] descriptions;
    private final String[] types;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenJobsTest(String name, int file, int live) {
        this.name = name;
        this.file = file;
        this.live = live;
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        types = array("types");
    }

    /**
     * For example, name Audio307990 and part titles give the array Audio307990_track_titles. A
     * missing one gives identifier 0, and getStringArray then throws.
     */
    private String[] array(String part) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_" + part, "array", host.app.getPackageName()));
    }

    @Before
    public void setUp() throws IOException {
        // The host's part: asset descriptors (all in one package file) are told apart by their offsets;
        // the media player and the tag reader know each track; this machine answers for the stand-in server.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each track's media info and tags are keyed by the same data source the player will later
        // open.
        for (int i = 0; i < files.length; i++) {
            // For URL or path tracks the key is the file string itself.
            DataSource track = DataSource.toDataSource(files[i]);
            // Asset tracks are read through a descriptor into the package file, which the
            // transform above names by offset. An asset starting at offset 4096 is keyed
            // "asset@4096" both here and when the player opens it.
            if ("ASSET_FILE".equals(types[i])) {
                // try-with-resources closes the descriptor; only its start offset is kept.
                try (AssetFileDescriptor fd = host.app.getAssets().openFd(name + "/" + files[i])) {
                    track = DataSource.toDataSource("asset@" + fd.getStartOffset());
                }
            }
            // The live row gets duration -1 and every other track 3000 ms, which the screen shows
            // as "0:03". The second argument is the preparation delay.
            ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(i == live ? -1 : 3000, 0));
            // Every track carries its own title with the same artist, album and year, which the
            // track-info test expects in the file sections.
            tag(track, titles[i], "Tone Maker", "Stand-in Tones", "2020");
        }
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a handler held on the latch does not block later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Only this path is given a handler.
        server.createContext("/7.html", exchange -> {
            // Counted before waiting, so a request counts even while its answer is held back.
            statusRequests.incrementAndGet();
            try {
                // On timeout, await returns false and the page is sent anyway, so a latch that is
                // never released delays the answer by at most 10 s.
                statusAnswer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            // The header length must be the byte count of the body, not its character count.
            final byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every connection that consults the default ProxySelector is sent to this server,
        // whatever host it names.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // This replaces the selector for the whole JVM, which is why tearDown must restore it.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            // Failures are ignored; there is no fallback route.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Lookups run at once, their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Launched last, so the launch's autoplay finds its track already registered.
        open();
    }

    /**
     * Runs even when a test fails, so later tests get the real proxies and a free port back.
     */
    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }

    /**
     * Keyed by the same data source that setUp builds, so the reader returns these four values for
     * that track.
     */
    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Each call launches a fresh screen and replaces controller and screen, so the old ones must
     * be destroyed first.
     */
    private void open() {
        try {
            controller = host.launch(Class.forName("com.SolsaLix.goodapp." + name).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            // A wrong name in screens() fails the test at once instead of needing a checked
            // exception.
            throw new AssertionError(e);
        }
        screen = controller.get();
    }

    /**
     * The message view of a platform alert dialog, where the permission prompts put their text.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads whether an item inside a submenu of the toolbar's options menu is checked.
     */
    private boolean checked(int submenu, int item) {
        return host.optionsMenu().findItem(submenu).getSubMenu().findItem(item).isChecked();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        // The tap starts service intents; deliver hands them to AudioService before any assertion.
        host.row(file).performClick();
        host.deliver();
        assertEquals(titles[file], host.service.getNowPlayingText());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The activated row marks the track that is playing.
        assertTrue(host.row(file).isActivated());
        assertFalse(host.row(file + 1).isActivated());
        assertEquals(titles[file], host.shown(R.id.track_title));
        assertEquals("0:03", host.shown(R.id.time_total));
        // Advancing the main looper by one second moves the elapsed time from "0:00" to "0:01".
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", host.shown(R.id.time_current));

        host.pauseResumeAndSeek();

        // Needs a file at file + 1, which is why each parameter row picks its file index that way.
        host.click(R.id.next);
        assertEquals(titles[file + 1], host.service.getNowPlayingText());
        assertTrue(host.row(file + 1).isActivated());
        host.click(R.id.prev);
        assertEquals(titles[file], host.service.getNowPlayingText());
        // Stop lives in the options menu; clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.deliver();
        assertEquals(AudioService.State.Stopped, host.service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossLaunches() {
        final ImageView repeat = host.shuffleOnAndRepeatOne();
        // A second tap moves repeat from one song on to all songs.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ScreenHost.latestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());

        // A full teardown and relaunch, so the checked menu items must come from the saved modes
        // and not from the old screen.
        controller.pause().stop().destroy();
        open();
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        open();
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
        // With shuffle off, the shuffle button no longer shares the play button's tint.
        assertFalse(((ImageView) screen.findViewById(R.id.play)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter()));
    }

    @Test
    public void trackInfoShowsTagsOfFilesAndTheStatusOfTheLiveStream() {
        // The live row's expected text shows 12 as listeners, 9 as unique, 30 as peak, 100 as max,
        // 128 as the bitrate, and the last field as the song.
        statusPage = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        for (int i = 0; i < titles.length; i++) {
            final Dialog info = host.trackInfo(i);
            assertTrue(info.isShowing());
            // The live track shows title with song, then status, then description, and hides its
            // artist, album and year tags. File tracks show title, the three tags and the
            // description.
            assertEquals(i == live ? titles[i] + "\n\nArtist - Song|The stream is online\nListeners: 12 (9 unique)"
                    + "\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps|" + descriptions[i]
                    : titles[i] + "|Tone Maker|Stand-in Tones|2020|" + descriptions[i], ScreenHost.sections(info));
            ScreenHost.clickOk(info);
            assertFalse(info.isShowing());
        }
    }

    @Test
    public void trackInfoLookupsThatAreCancelledLostOrFailed() throws Exception {
        statusPage = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        // A single worker runs lookups off the main thread, and their results are posted to the
        // main looper.
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        statusAnswer = new CountDownLatch(1);
        assertTrue(host.choose(live, R.string.audio_context_menu_track_info));
        final Dialog progress = latestDialog();
        // Cancelling the progress dialog happens while the server still holds the answer.
        progress.cancel();
        ScreenHost.idle();
        assertFalse(progress.isShowing());
        statusAnswer.countDown();
        // The worker runs tasks in order, so getting an empty task's result waits until the held
        // lookup has finished.
        worker.submit(() -> { }).get();
        ScreenHost.idle();
        // No dialog came after the progress one: the cancelled lookup showed nothing.
        assertEquals(progress, latestDialog());

        // The answer arrives as the screen is re-created (rotated): it is lost, and the new screen says so.
        statusAnswer = new CountDownLatch(1);
        assertTrue(host.choose(live, R.string.audio_context_menu_track_info));
        statusAnswer.countDown();
        worker.submit(() -> { }).get();
        // Only one queued main-looper task runs; the rest wait until after the re-creation.
        shadowOf(screen.getMainLooper()).runOneTask();
        controller.recreate();
        // The field still points to the old screen until it is reread here.
        screen = controller.get();
        ScreenHost.idle();
        assertEquals("Unable to get the track info", ScreenHost.latestToast());
        // One request for each lookup: the cancelled one still reached the server.
        assertEquals(2, statusRequests.get());

        // A page that is no Shoutcast status shows the track's own info; the stream is not asked again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        statusPage = "<html><body>Server offline</body></html>";
        assertEquals(titles[live] + "|" + descriptions[live], ScreenHost.sections(host.trackInfo(live)));
        assertEquals(titles[live] + "|" + descriptions[live], ScreenHost.sections(host.trackInfo(live)));
        // Two lookups moved the count only from 2 to 3.
        assertEquals(3, statusRequests.get());
    }

    /** The device's media store, as far as setting a sound reaches it. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setAsSoundAsksForBothGrantsThenSetRingtoneServiceMakesTheCopyTheDefault() throws Exception {
        // Without a mounted state, external storage is not writable and no copy can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // Denying the write-settings op makes the screen ask for that grant first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // This makes the storage grant go through a rationale dialog before the request.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertTrue(host.choose(0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.write_settings_permission_request), message(latestDialog()));
        ScreenHost.clickOk(latestDialog());
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.SolsaLix.goodapp", settings.getDataString());
        // The op is allowed before the result comes back, so the screen finds the grant when it
        // checks again.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.file_save_permission_request), message(latestDialog()));
        ScreenHost.clickOk(latestDialog());
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Forwarded by hand, as the system would, once the grant is recorded.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The last started intent is the ringtone job, which is then run directly on a built
        // service.
        final Intent job = host.deliver();
        Robolectric.buildService(SetRingtoneService.class, job).create().get().onHandleIntent(job);
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), files[0]);
        try (AssetFileDescriptor asset = screen.getAssets().openFd(name + "/" + files[0])) {
            // The copy must match the asset byte for byte in length.
            assertEquals(asset.getLength(), copy.length());
        }
        // The default notification sound must be the row that the media store handed back.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        assertTrue(host.choose(live, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set a live stream as the alarm sound", ScreenHost.latestToast());
        // With no phone, the ringtone entry leaves the menu, and choose returns false, while the
        // notification entry remains.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.choose(0, R.string.audio_context_menu_ringtone));
        assertTrue(host.choose(0, R.string.audio_context_menu_notification_sound));
    }

    @Test
    public void shareATrackFromItsMenuAndWhatIsPlayingFromTheOptionsMenu() {
        assertTrue(host.choose(0, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to " + titles[0], share.getStringExtra(Intent.EXTRA_TEXT));

        host.row(file).performClick();
        host.deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        // File tracks append their file string; asset tracks give the title only.
        assertEquals("Listening to " + titles[file] + ("ASSET_FILE".equals(types[file]) ? "" : " " + files[file]),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h300dp") // a short screen: the list shows one whole row
    public void gotoCurrentTrackAnswersAndAFixedListHasNoRefresh() {
        // No refresh item on these screens: their track lists are fixed.
        assertNull(host.optionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ScreenHost.latestToast());

        host.gotoCurrentTrack(file + 1);
    }

    @Test
    public void aFreshLaunchAutoplaysAndRotationKeepsPlaylistInfoDialogAndPlayer() {
        // The launch's own start intents autoplay the first track.
        host.deliver();
        assertEquals(titles[0], host.service.getNowPlayingText());
        host.click(R.id.pause);
        // The info dialog stays open across the re-creation below.
        final Dialog info = host.trackInfo(file);

        controller.recreate();
        screen = controller.get();
        ScreenHost.idle();
        host.deliver(); // no second autoplay: a play would resume the paused track
        assertEquals(AudioService.State.Paused, host.service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.row(0).isActivated());
        final Dialog restored = latestDialog();
        // The re-created screen shows a new dialog instance with the same sections, which the
        // PlatformDialogs shadow in the config makes possible.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(ScreenHost.sections(info), ScreenHost.sections(restored));

        // A fresh launch while a later track plays leaves it playing.
        host.row(file + 1).performClick();
        host.deliver();
        // A full destroy and a fresh launch while the later track plays.
        controller.pause().stop().destroy();
        open();
        host.deliver();
        assertEquals(titles[file + 1], host.service.getNowPlayingText());
    }
}
