/*
 * Drives Audio307994 end to end under Robolectric through ScreenHost. setUp tells the shadow media
 * player and tag reader about the bundled asset and two remote episodes, serves the media files
 * and makes AsyncTask work run inline. It then launches the screen and delivers the intents it
 * starts, so the playlist manager loads and expands the feed. Each test acts on the list, the
 * controls, the menus or the dialogs and checks the service, the rows or the intents sent.
 * host.deliver() must follow any action that works through intents, or the service and list will
 * not have caught up.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

/** The jobs of Audio307994, the screen whose podcast feed comes through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.PlatformDialogs.class)
public class Audio307994Test {

    /**
     * The shadow media entries below are keyed by the full episode URL, so this prefix must be
     * spelled exactly as the screen plays and shares it.
     */
    private static final String REMOTE = "http://127.0.0.1:8080/";

    /**
     * A new host for each test; host.app, host.service and the row, click and dialog helpers used
     * below all come from it.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Closed in tearDown, so whatever serveStubMedia opened ends with each test.
     */
    private AutoCloseable stubMedia;
    private ActivityController<Audio307994> controller;
    private Audio307994 screen;

    @Before
    public void setUp() throws IOException {
        // The host's part: the media player and the tag reader know each track; this machine is the stand-in server.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // try-with-resources closes the descriptor; only its start offset is needed.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio307994/tone_a.mp3")) {
            final DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
            // MediaInfo(2000, 0) gives a duration of 2000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(2000, 0));
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Tones");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        // Episode i lasts 3000 * i ms: 3000 ms for episode 1, which the tapped-track test shows as
        // "0:03", and 6000 ms for episode 2.
        for (int i = 1; i <= 2; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE + "episode" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(3000 * i, 0));
        }
        // Only the artist is known for episode 1, so its info dialog shows title, artist and
        // description but no album or year.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE + "episode1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Podcaster");
        // Reading episode 2's tags throws, which the track-info test uses to check the fallback to
        // the feed's own text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE + "episode2.mp3"),
                new IllegalArgumentException("not a file the reader knows"));
        stubMedia = ScreenHost.serveStubMedia();
        // Lookups run at once, their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Launch comes last, after all media is registered, because a fresh launch autoplays the
        // first track at once.
        open();
    }

    @After
    public void tearDown() throws Exception {
        // Closes what serveStubMedia opened, after each test.
        stubMedia.close();
    }

    /** Launches the screen and hands the intents it starts on: the manager loads, then expands the feed. */
    private void open() {
        controller = host.launch(Audio307994.class);
        screen = controller.get();
        // Every assertion on the list relies on this, since the launch only starts the manager's
        // work through intents.
        host.deliver();
    }

    /**
     * Text of one view, found by id, within the list row at a position.
     */
    private String rowText(int position, int id) {
        return ((TextView) host.row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedComesInThroughTheManagerAndAFreshLaunchAutoplays() {
        // Three rows: the bundled Tone A asset first, then the two feed episodes in order.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", rowText(0, R.id.row_title));
        assertEquals("Episode 1", rowText(1, R.id.row_title));
        assertEquals("The second episode: a higher tone.", rowText(2, R.id.row_description));
        // The manager's last status reads back as SAVED, and its playlist file exists in the app's
        // file storage.
        assertEquals(PlaylistStatus.SAVED, Audio307994_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio307994_playlist.json").exists());

        // A fresh launch autoplays row 0; the activated row and the visible pause button show the
        // UI following the service.
        assertEquals("Tone A", host.service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, host.service.getState());
        assertTrue(host.row(0).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        // The click takes effect only once its intent is delivered.
        host.row(1).performClick();
        host.deliver();
        assertEquals("Episode 1", host.service.getNowPlayingText());
        assertTrue(host.row(1).isActivated());
        assertFalse(host.row(0).isActivated());
        assertEquals("Episode 1", host.shown(R.id.track_title));
        // The 3000 ms duration formats as "0:03".
        assertEquals("0:03", host.shown(R.id.time_total));
        // Advancing the looper's clock by one second moves the position label on to "0:01".
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", host.shown(R.id.time_current));

        // ScreenHost's shared check of pause, resume and seek on the current track.
        host.pauseResumeAndSeek();

        // next and prev step one row either way: from Episode 1 to Episode 2 and back.
        host.click(R.id.next);
        assertEquals("Episode 2", host.service.getNowPlayingText());
        assertTrue(host.row(2).isActivated());
        host.click(R.id.prev);
        assertEquals("Episode 1", host.service.getNowPlayingText());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.deliver();
        assertEquals(AudioService.State.Stopped, host.service.getState());
        // After stop, the play button is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossLaunches() {
        // ScreenHost helper that turns shuffle on and sets repeat to one track through the
        // screen's buttons.
        host.shuffleOnAndRepeatOne();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
        // The repeat menu then changes the mode to all tracks.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());

        // A full teardown and a new launch, so the modes checked below must come back from stored
        // settings, not from the old instance.
        controller.pause().stop().destroy();
        open();
        final Menu modes = host.optionsMenu();
        assertTrue(modes.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(modes.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getPlaylist().shuffleMode);
        // The indicator moves repeat on from all tracks to off and says so in a toast.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenHost.latestToast());
    }

    @Test
    public void anExpandedListKeepsTheScreensModesAndItsNotificationOpensTheScreenOnTheCurrentTrack() throws Exception {
        // Shuffle is set from its indicator and repeat from the menu before the refresh, so the
        // expanded playlist must carry both over.
        host.click(R.id.indicator_shuffle);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.deliver();
        // The manager's current playlist, read statically after the expand has been delivered.
        final Playlist expanded = Audio307994_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        host.row(1).performClick();
        host.deliver();
        // Sending the foreground notification's content intent must reopen Audio307994 with
        // AutoPlayTrack set to the playing row, 1.
        shadowOf(host.service).getLastForegroundNotification().contentIntent.send();
        final Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio307994.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndOfAnEpisodeAndCanBeCancelled() {
        // trackInfo opens a row's info dialog; its lookup runs inline under setUp's executor.
        final Dialog info = host.trackInfo(0);
        assertTrue(info.isShowing());
        // The dialog's sections joined by "|": title, artist, album, year, then description.
        assertEquals("Tone A|Tone Maker|Stand-in Tones|2020|A short tone that ships with the app.", ScreenHost.sections(info));
        ScreenHost.clickOk(info);
        assertFalse(info.isShowing());
        assertEquals("Episode 1|Podcaster|The first episode: a tone of a second and a half.", ScreenHost.sections(host.trackInfo(1)));
        // An episode the tag reader cannot read shows its own title and description.
        assertEquals("Episode 2|The second episode: a higher tone.", ScreenHost.sections(host.trackInfo(2)));

        // Lookups are queued instead of run, so the progress dialog shows and can be cancelled
        // before any result arrives.
        final List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        assertTrue(host.choose(1, R.string.audio_context_menu_track_info));
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The late result must open nothing: the latest dialog is still the cancelled progress
        // dialog, now hidden.
        lookups.forEach(Runnable::run);
        ScreenHost.idle();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setAsSoundAsksForBothGrantsThenSetRingtoneServiceMakesTheCopyTheDefault() throws Exception {
        // External storage is mounted and the media store is served by a provider from
        // ScreenJobsTest, so the service's insert gets row 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ScreenJobsTest.MediaStoreStandIn());
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings is denied at first, so the screen has to ask for it before anything else.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Alarm sound for row 1, Episode 1; the first answer is the dialog that explains the
        // write-settings request.
        assertTrue(host.choose(1, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ScreenHost.clickOk(ShadowDialog.getLatestDialog());
        // OK opens the system's write-settings page.
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The test grants the setting and returns from that page; the screen then moves on to ask
        // for storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ScreenHost.idle();
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // With both grants in place, the screen starts SetRingtoneService; deliver returns that
        // intent.
        final Intent job = host.deliver();
        // The service's handler runs directly on this thread, so the copy and its broadcast finish
        // before the checks.
        Robolectric.buildService(SetRingtoneService.class, job).create().get().onHandleIntent(job);
        // The copy is named after the URL's last segment, sits in the alarms folder and has the
        // same length as the served episode file.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "episode1.mp3");
        assertEquals(new File("stubs/media/episode1.mp3").length(), copy.length());
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // For the asset row, the job carries the asset's relative uri, which the service resolves
        // under the folder extra.
        assertTrue(host.choose(0, R.string.audio_context_menu_ringtone));
        assertEquals("tone_a.mp3", ((AudioItem) host.deliver().getParcelableExtra(
                "com.SolsaLix.goodapp.SetRingtoneService.AUDIO_ITEM")).uri);
        // With no telephony, the ringtone choice is refused and choose returns false.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.choose(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void shareATrackFromItsMenuAndWhatIsPlayingFromTheOptionsMenu() {
        // A track's share text names the track and its URL; the options-menu share below names
        // only what is playing.
        assertTrue(host.choose(1, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Episode 1 " + REMOTE + "episode1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h300dp") // a short screen: the list shows one whole row
    public void refreshReExpandsTheFeedWithTheSpinnerInTheActionBarAndGotoCurrentTrackAnswers() {
        // The item is fetched before the click, so its action-view state can be checked both
        // during and after the refresh.
        final MenuItem refresh = host.optionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While the feed expands, the refresh item's action view is an expanded, visible
        // ProgressBar.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(View.VISIBLE, refresh.getActionView().getVisibility());

        // Once the work is delivered, the status is SAVED again and the spinner collapses.
        host.deliver();
        assertEquals(PlaylistStatus.SAVED, Audio307994_PlaylistManager.readStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Episode 2", rowText(2, R.id.row_title));

        host.gotoCurrentTrack(2);
    }

    @Test
    public void rotationKeepsPlaylistInfoDialogAndPlayer() {
        host.row(1).performClick();
        host.deliver();
        // Paused before rotation, so the checks afterwards can tell a kept player from one that
        // autoplayed.
        host.click(R.id.pause);
        final Dialog info = host.trackInfo(1);

        // recreate destroys the activity and rebuilds it from saved state; the bound service
        // outlives it.
        controller.recreate();
        screen = controller.get();
        ScreenHost.idle();
        host.deliver(); // the list comes back from the manager's file; no autoplay
        assertEquals(AudioService.State.Paused, host.service.getState());
        assertEquals("Episode 1", host.service.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.row(1).isActivated());
        // The dialog is rebuilt from saved state: a new instance that is showing with the same
        // sections.
        final Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals(ScreenHost.sections(info), ScreenHost.sections(restored));
    }
}
