/*
 * Keeps one MediaPlayer for the playlist's current track and moves between Stopped, Preparing,
 * Playing and Paused. Start commands arrive in onStartCommand. A PLAY for a playlist the service
 * doesn't hold sends that playlist's load PendingIntent and waits; the static hooks, posted to the
 * main thread, pick up the result through instance. startTrack builds and prepares a player
 * asynchronously, onPrepared starts it, onCompletion advances and onError stops. Every setState
 * mirrors the state into the playlist, broadcasts it and, while a track is set, refreshes the
 * foreground notification.
 */
package com.SolsaLix.goodapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks through their file descriptors,
 * remote files and live streams by URL. The screens bind it (onBind hands out a ServiceBinder) and
 * start it with the actions of the get*Action methods; it reports through local broadcasts and
 * shows a foreground notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.SolsaLix.goodapp.audio.action.";
    private static final String EXTRA_PREFIX = "com.SolsaLix.goodapp.extra.";
    private static final String BROADCAST_PREFIX = "com.SolsaLix.goodapp.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' hooks; set and cleared on the main thread. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms: a seek while no track is prepared lands here. */
    public int startPosition;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /** Whether the track of a PLAY request still waiting for its playlist is played when it loads. */
    private boolean autoplay;
    /**
     * The PLAY request waiting for its playlist to load. An index of -1 means the playlist's
     * current track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /** The id of a playlist that was expanded while it played: its expanded copy keeps the track. */
    private String expandedPlaylistId;

    /** Called by a playlist manager's worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps field access on one thread. The checks run only when
        // the post executes, so a destroyed service or a request dropped by setAutoplay(false) in
        // between is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Playlist.sync();
                final AudioService service = instance;
                // Only a load matching the waiting id is played. Clearing autoplay first means a
                // second load of the same id does not start the track again.
                if ((service != null) && (loaded != null) && service.autoplay
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoplay = false;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Called by a playlist manager's worker thread with the playlist as it was before expanding. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // The id is recorded only when the expanded playlist is the one playing;
                // setPlaylist consumes it.
                if ((service != null) && (expanded != null) && expanded.isSameAs(service.playlist)) {
                    service.expandedPlaylistId = expanded.id;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The channel must exist before any notification posts with CHANNEL_ID from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if it still points at this service, so a newer instance is not
        // wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent leaves action null; no branch matches and nothing happens.
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // Example: while holding playlist "a", a PLAY for "b" with a load intent waits for "b"
            // to load. A PLAY for "a", or one without a load intent, plays on the held playlist at
            // once.
            if ((id != null) && (loadIntent != null) && ((playlist == null) || !id.equals(playlist.id))) {
                // The playlist comes back through onPlaylistLoaded.
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                autoplay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled load intent drops the waiting play.
                    autoplay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing from Preparing or Paused is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The track restarts only if the playlist actually moved.
            if ((playlist != null) && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /** Resumes the paused track, goes on with the playing one, or starts another (-1: the current). */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        final AudioItem item = playlist.getItem((index < 0) ? playlist.getCurrentIndex() : index);
        // Example: paused on track 2, PLAY with index 2 or -1 resumes in place, and index 3 starts
        // track 3. PLAY for the track that is already playing or preparing does nothing.
        if ((state == State.Paused) && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
        } else if ((item != null) && !AudioItem.areSame(item, currentItem)) {
            // A negative index keeps the playlist's current index.
            if (index >= 0) {
                playlist.setCurrentIndex(index);
            }
            startTrack();
        }
    }

    /** Prepares and plays the playlist's current track. */
    private void startTrack() {
        // Releasing first guarantees at most one player exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // No current track stops the whole service.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the broadcasts; with currentItem already set, this also posts the
        // notification.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                // Asset tracks live under the playlist's folder.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as playback errors: stop and broadcast ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        // currentItem is cleared before setState, so setState does not post the notification again
        // after stopForeground(true) removed it.
        currentItem = null;
        stopForeground(true);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // A seek stored while no track was prepared applies once, then resets to 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The end of the playlist under its advance rules stops the service.
        if ((playlist != null) && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // The message is built before stop(), which clears currentItem; afterwards the text would
        // be empty.
        final String message = getString(R.string.audio_player_error, getNowPlayingText());
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(final State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        // Posting only while a track is set is what lets stop() end the foreground state.
        if (currentItem != null) {
            showNotification();
        }
    }

    private void broadcast(final Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Shows the now-playing text; a tap reopens the playlist's screen on its current track. */
    private void showNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if ((playlist != null) && (playlist.activityClassName != null)) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so AutoPlayTrack follows the current index.
            final Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        final Notification notification = builder.build();
        // Called on every state change; each call replaces the same notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** An expanded copy of the playlist that is playing keeps the playing track current. */
    public void setPlaylist(final Playlist newPlaylist) {
        // Example: playlist "p" is playing and gets expanded, so expandedPlaylistId is "p". When
        // the new "p" arrives containing currentItem, its current index moves to that track. The
        // id is cleared, so this happens once.
        if ((newPlaylist != null) && (currentItem != null) && newPlaylist.id.equals(expandedPlaylistId)
                && newPlaylist.isValidIndex(newPlaylist.indexOf(currentItem))) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem));
            expandedPlaylistId = null;
        }
        playlist = newPlaylist;
    }

    /** False drops the play that a PLAY request left waiting for its playlist to load. */
    public void setAutoplay(final boolean autoplay) {
        this.autoplay = autoplay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URI when it has none); empty with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return ((currentItem.title != null) && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return (state == State.Playing) || (state == State.Paused);
    }

    /** In ms; -1 with no track. */
    public int getCurrentPosition() {
        // Preparing and Stopped return -1; in Stopped there is no player at all.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 with no track or for a stream of unknown length. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(final int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        } else {
            // Also taken while preparing; onPrepared applies it.
            startPosition = ms;
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing or paused over the network. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
