/*
 * Shows one audio playlist and drives playback through a bound AudioService. The playlist is built
 * at once from resource arrays, or, when those arrays hold expandable entries, loaded or expanded
 * by a playlist manager service that reports back through local broadcasts. onStart binds the
 * player and registers three receivers, onServiceConnected reconciles the activity's playlist with
 * the service's, and the receivers then keep the seek bar, times, title and play/pause buttons in
 * step. onStop saves, unbinds and unregisters. Long-pressing a row offers track info from a
 * background metadata lookup, sharing, and setting the track as a system sound after a chain of
 * permission checks. Shuffle and repeat modes are kept in a named preferences file.
 */
package com.SolsaLix.goodapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player control and its own row-click and
 * row-context-menu listener for the playlist adapter, so all user input funnels into onClick,
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Audio307992 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    // Context menu groups; the first four are also used as permission request codes
    private static final int REQUEST_ACTION_RINGTONE = 1;
    private static final int REQUEST_ACTION_NOTIFICATION = 2;
    private static final int REQUEST_ACTION_ALARM = 3;
    private static final int REQUEST_ACTION_SHARE = 4;
    /**
     * Menu group for the track info action. It is never passed as a permission request code, so
     * onRequestPermissionsResult has no case for it.
     */
    private static final int REQUEST_METADATA = 6;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They form
     * a separate id space from the menu groups, so the shared numbers do not clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and replays
     * the pending sound action once the permission is present.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean flagEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();
    private int toolbarColor;                                            // color of toolbar
    /**
     * Last text passed to setTitle. updatePlayerUi only overwrites the title when this is null or
     * equals the no_track string, so an error message shown here survives later refreshes. It is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes, which is why each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver reference is non-null exactly while it is registered. onStart registers only
     * null ones, and onStop unregisters them and sets them back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers go through this manager, so they receive only broadcasts sent inside
     * this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved across re-creation and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are written by fillTrackInfo, or by the metadata listeners through the
     * static helpers, and read only when DIALOG_TRACK_INFO is prepared. They go into the instance
     * state so a rotated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS), because
     * onPrepareDialog reads it to choose a loader. It is cleared when the lookup ends or is
     * cancelled, and parcelled so the lookup can restart after re-creation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataLoadTask currentTask;
    /**
     * A live-stream item whose URL equals this value is shown at once with an empty result instead
     * of being looked up again. Declared volatile so a write from a background thread is visible
     * to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays contain expandable entries. The playlist then comes from the
     * manager service, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu entry whose action view is expanded to show refresh progress. It is null before
     * the menu exists and when the refresh entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can show
     * the progress once the item is available.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh entry stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be showing. It is cleared by OK or cancel, saved in
     * the instance state, and checked before the dialog's views are filled.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheServiceConnectionTarget;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name resource. Both share paths use it for their fallback
     * text.
     */
    int appNameResId = -1;
    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * -1 means no action is pending. Every outcome of a permission request resets it together with
     * pendingRequestCode, so a stale track index is never replayed.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the same toast
     * instead of stacking another one.
     */
    private Toast toastMessage = null;

    // Toolbar icons and other views use this color instead of the default color
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Dimmer tint for the shuffle and repeat indicators when a mode is off. It starts equal to
     * primaryColor and is derived from it in applyToolbarTheme.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding blocks a second bindService in onStart while a bind is pending. onStop unbinds
     * and clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // For context menu
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between forcing the options-menu share entry into the toolbar as an icon and
     * removing that entry altogether.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink tick will apply; each tick flips it, so the time alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments posts to the looper of the thread that built it, here the
     * activity's main thread, so posted work can touch views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayPending and is consumed the first time a playlist and a service are both present.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the bind started in onStart or playTrackAt completes; this is where the activity
     * first learns which playlist the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // audioService has to be assigned first, because updatePlayerUi decides between the
            // live and reset layouts through isPlayingCurrentPlaylist.
            updatePlayerUi();
            isDebugLogging();

            // A pause found already in place at connect time gets the same blinking time display
            // as a Paused broadcast would give.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                // Start blinking current track position
                resumeBlinking();
            }

            // When the service holds a non-empty playlist that isSameAs ours, the activity adopts
            // the service's instance so both share one current index and order. When the service
            // has none or an empty one, it gets ours. When it holds a different non-empty list,
            // neither side is changed.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Update activity playlist to audio service playlist and update adapter
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isCacheSyncEnabled returns false, so this switches the service's
                        // autoplay off.
                        audioService.setAutoplay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // Here an explicit track index starts playing whatever the service is doing. Both
                // auto-play flags are then cleared so refreshPlaylistView does not start it a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshPlaylistView, auto-play never interrupts playback, and never
                    // resumes this playlist while it is paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Make sure shuffle and repeat indicators are up to date
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service; when it is connected, the context-menu cache
     * actions call the service directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before the activity-specific file name is handed
            // to mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio307992_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheServiceConnectionTarget = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * BlinkController runs this Runnable repeatedly between start and stop. Each run flips the
     * elapsed time view between visible and invisible, and stopBlinking leaves it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position once a second. It re-posts itself only while the service reports
     * playing, so pausing or stopping ends the loop without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            // Without a seek bar the loop ends here without re-posting; updatePlayerUi starts it
            // again after the views are looked up.
            if (seekBar == null) {
                isDebugLogging();
                return;
            }

            final int position = audioService.getCurrentPosition();
            // -1 means the player has no position. The text falls back to 0:00, and setProgress
            // clamps the -1 to the bar's minimum of 0.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. Title alone, or title plus a parenthesised list of the
     * artist, album and year that are present, comma-separated. Example: title Song, no artist,
     * album Live, year 1999 gives "Song (Live, 1999)". If the item asks for its URL to be shared,
     * a space and the URI follow. Without a title, the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            shareText += album;
                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                shareText += year;
                            }
                        }
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }

                // shouldShareUrl decides per item whether the URI is appended; the space is added
                // only when text already precedes it.
                if (item.shouldShareUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " "; // add space
                    }

                    shareText += item.uri;
                }
            } else {
                // Untitled items fall back to their URI; the URL flag is not consulted on this
                // branch.
                String location = item.uri;
                if ((location != null) && (location.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }

        // The text always goes through the listening_to format, even when shareText stayed empty
        // because the item was null or had neither title nor URI.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the action and track first, so the rationale dialog and the later permission callback
     * can recover them. There are three outcomes: storage permission missing with a rationale
     * wanted shows a confirm dialog; missing without a rationale requests the permission directly;
     * already granted applies the sound now. The system answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Need special rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio307992.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Declining, any other button and cancelling all drop the pending
                            // action, so a later grant cannot apply a sound the user turned down.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Only the three sound actions map to a ringtone type; REQUEST_ACTION_SHARE or any
            // other code does nothing here but still clears the pending pair.
            switch (requestCode) {
                case REQUEST_ACTION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ACTION_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ACTION_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A call with a String argument resolves to this overload rather than
     * Activity.setTitle(CharSequence), so it sets the player's track title view, not the window
     * title.
     */
    private void setTitle(String title) {
        // Recorded even when the view cannot be found, so onSaveInstanceState still saves the
        // latest title.
        statusText = title;

        // Looked up lazily; onStop and playTrackAt set titleView to null so it is found again
        // after views change.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing how old the file may be.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylistFromFile(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.LOAD", null, this,
                Audio307992_PlaylistManager.class);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", "Audio307992_playlist.json");
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * With a real stream result, the song title goes under the item title after a blank line, for
     * example "Radio X", blank line, "Tune". A five-line status block is also built: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, and the description always comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final PlaylistResult result) {
        String shoutcast;
        // The empty result is compared by reference, so only the object PlaylistResult.empty()
        // returns is treated as no result.
        if ((result != null) && (result != PlaylistResult.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            trackTitle = (result.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;
            // A status of 0 selects the offline text; any other value selects online.
            shoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends the lookup at once, then posts the dialog swap to the main-thread handler, so it can be
     * called from a callback that is not on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next
                    // showDialog(DIALOG_PROGRESS) creates it anew and onPrepareDialog starts a
                    // fresh lookup.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    // Each newly fetched track opens at the top of the scroll view; only
                    // re-creation restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /** Ends the lookup whose result Audio307992_TrackTagsListener or _ShowItemInfo is about to show. */
    static void resetTrackInfo(Audio307992 audio) {
        audio.currentTask = null;
        audio.pendingItem = null;
    }

    /** The showDialog(DIALOG_TRACK_INFO) that follows fills the views in onPrepareDialog. */
    static void updateTrackViews(Audio307992 audio) {
    }

    /** The track info dialog opens at its top. */
    static void clearTrackInfoState(Audio307992 audio) {
        // Only the scroll offset is reset here; the info fields are written elsewhere before the
        // dialog is shown.
        audio.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the icon and uses the dimmer secondary tint. SHUFFLE keeps the current
     * icon and uses the primary tint. Any other mode resets the icon, applies the secondary tint
     * and returns before the shared tint step.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's. When hasSameOrder reports
     * the service's list already matches the one just shuffled, the second shuffle is skipped. The
     * mode is then shown, stored, and announced by a toast if a message was given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously
        // before returning.
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the toolbar toggle shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the primary tint applied by the shared step
     * below.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode first so the track playing now follows it; then the local
     * playlist, the indicator, the stored REPEAT_MODE and an optional toast are updated.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so listeners tell the buttons apart by the
     * which argument; back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playing flag is combined with isPlayingCurrentPlaylist, so playback of some other
     * playlist shows the play button here. Exactly one of the two buttons is visible after each
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Always true; kept for its call sites
    private static boolean isPlaybackTracked() {
        return true;
    }

    /**
     * False when no cache service is connected or the path is empty; otherwise the stored path is
     * mapped through getCachedPath and checked on disk.
     */
    private boolean isCachedFileAvailable(final String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * A null URL is never new. While lastBadUrl is null, every non-null URL is new.
     */
    private boolean isNewMetadataUrl(final String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * From Android 6.0 onwards, changing system sounds needs the user to allow write-settings on a
     * system screen. The positive button opens that screen for this package, and onActivityResult
     * re-enters setSoundWithPermission with the stored action once access is granted.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings action exists from API 23 on. This branch is only reached
                        // when canWriteSettings returned false, which happens only on API 23 and
                        // above.
                        @SuppressLint("InlinedApi") final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SolsaLix.goodapp"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds a list that neither matches the activity's nor isSameAs the target, nothing is
     * handed over. Otherwise the service's current track is carried into the target, the player
     * state is copied, and the target becomes the service's playlist. A service with no playlist
     * simply receives the target.
     */
    private void applyPlaylistToService(final Playlist target) {
        if ((audioService != null) && (target != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(target)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at its current
                    // item. Otherwise the current item is searched in the target, first as an item
                    // and then by URI. Example: index 3 holds a different item, the item is found
                    // at 5, and the target's index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = target.indexOf(current);
                            if (index == -1) {
                                index = target.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // When no match is found (-1), the target keeps its own current index.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // Copying the state lets savePlaybackState and the UI see what the service is
                // actually doing.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toastMessage != null) {
                toastMessage.setText(text);
                toastMessage.show();
            }
        }
    }

    // Always false; kept for its call sites
    private static boolean isDebugLogging() {
        return false;
    }

    /**
     * -1 means derive the icon color from the theme's toolbar_theme text color; any other value is
     * used as given. -1 is also the int value of opaque white 0xFFFFFFFF, so that color always
     * takes the theme path. The primary color tints the play, pause, previous and next icons and
     * the title and time texts; the secondary color, derived from it, tints the two mode
     * indicators.
     */
    private void applyToolbarTheme(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, primaryColor keeps its previous value, which is 0xDFFFFFFF
            // before the first call.
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through the ringtone broadcasts.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio get no ringtone action. hasPhoneService counts
                    // a missing TelephonyManager as having one, so only an explicit
                    // PHONE_TYPE_NONE blocks.
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Always true; kept for its call sites
    private static boolean isNowPlayingTracked() {
        return true;
    }

    /**
     * Marks the position as current, reads the row from the adapter, hands the playlist to the
     * service, and starts the service with the play action and TRACK_INDEX. Starting it as well as
     * binding keeps playback running after the activity unbinds. Nothing happens when the adapter
     * has no item there or the service is not connected yet.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Autoplay is switched off so that this explicit play request decides what starts.
                audioService.setAutoplay(false);

                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Clearing the cached view makes updatePlayerUi treat the title as missing and
                // write the new now-playing text.
                titleView = null;

                // Service bound?
                if (!serviceBound) {
                    // Setting serviceBinding before bindService keeps onStart from issuing a
                    // second bind while this one is pending.
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Always false; kept for its call sites
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Yields "audio_event". Callers discard the result, as they do for the analytics title.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the label for a sound type.
     *
     * @param type sound type.
     * @return sound type label.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers in this activity pass only the three RingtoneManager types, so any other
                // value is a programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Starts a full rebuild of the playlist. A skeleton with the path and the stored modes is
     * published to the manager first, then the service is started with the resource array ids and
     * told to save the expanded result as JSON. The refresh progress runs until PLAYLIST_EXPANDED
     * or an expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307992_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio307992/playlist_791088_712673_307992";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // It has to be published before startService, because the manager service reads the
        // current playlist when it handles EXPAND.
        Audio307992_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307992_track_files);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307992_track_titles);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307992_track_descriptions);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307992_track_types);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", "Audio307992_playlist.json");
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new playlist. The list then scrolls to
     * the listIndex that savePlaybackState stored. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so it never interrupts running playback. The
     * flags are consumed whether or not playback starts, and stay set for onServiceConnected when
     * the service is not bound yet.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307992);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike the named player file that holds the
        // modes.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file, so the stored modes do not depend on which activity instance reads them,
     * unlike getPreferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.SolsaLix.goodapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key reads as OFF. valueOf throws IllegalArgumentException for an unknown stored
     * name. The fallback chain below runs only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The same scheme as getRepeatMode, with SEQUENTIAL as the default for a missing
     * PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save current playback state, including list position and track/position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no row fully visible, the list reopens at the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is what refreshPlaylistView scrolls back to after a reload or
                    // re-creation.
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a loaded playlist and a service playlist that isSameAs it.
     * UI updates, seeking and broadcast handling all depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so no runtime
     * check is needed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, progress shows at once and nothing is deferred. Without it the
     * flag stays true until onCreateOptionsMenu calls here again. Example: onCreate sees an
     * expansion running before the menu exists, so the flag is set; the menu is built, the call
     * repeats, the item expands and the flag goes back to false.
     */
    private void startRefreshProgress() {
        boolean deferred = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }

        refreshInProgress = deferred;
    }

    /**
     * Used when playback stops; the view is looked up again because onStop drops the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared even when no item exists, so a deferred start is cancelled too.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. When the service plays this
     * playlist, the bar is enabled and synced with position, duration and title. Otherwise every
     * control is reset and the list redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String duration = "0:00";
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the view is uncached,
                    // nothing was set, or it shows no_track, so an error message stays visible.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        duration = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(duration);

                    duration = "0:00";
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        duration = TimeFormatter.format(total);
                    }
                    setTotalTimeText(duration);

                    // The one-second progress loop is started only while playing; progressUpdater
                    // stops re-posting itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for seekbar changes and set player as needed
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Dragging seeks only when the service plays this playlist, but the
                            // time text follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Make sure correct play state is displayed
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is unbound or plays another playlist, so the controls are reset and
                // the position stops blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none of them keeps showing the player state it had before.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is published to the manager before SAVE starts, because the service writes
     * whatever playlist it holds as current.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.SAVE", null, this,
                Audio307992_PlaylistManager.class);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", "Audio307992_playlist.json");
        Audio307992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resumeBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible; resumeBlinking starts it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both indicators are drawn from the stored modes, the same source the menus use.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index, such as a row with no adapter position, is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its menu group as the action and its item id as the track index;
     * onContextItemSelected reads both back. Example: a long press on row 4 adds (6, 4) for info
     * and (4, 4) for share. Track info needs a non-null item, and the ringtone entry is added only
     * on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        // Set the context menu title.
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(REQUEST_METADATA, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(REQUEST_ACTION_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(REQUEST_ACTION_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(REQUEST_ACTION_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(REQUEST_ACTION_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307992_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability with the "material" argument.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen's result code is not relied on; the permission is read again through
     * canWriteSettings.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // Handle write settings permission
                if (canWriteSettings()) {
                    // The action is replayed only when both pending values survived;
                    // setSoundWithPermission then checks storage permission, the second link of
                    // the chain.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // super is always called, so other request codes reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop send service actions. Previous and
     * next go to the service only when it plays this playlist; otherwise they just move the
     * selection in the local playlist and redraw. The shuffle and repeat indicators change the
     * stored modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final Intent intent;
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            // Make sure playlist is copied to Service before starting
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play request asks for track 0; PLAYER_TYPE 0 is sent as a
                // fixed value here.
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (viewId == R.id.stop) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (viewId == R.id.prev) {
                        if (isPlayingCurrentPlaylist()) {
                            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (viewId == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceType.MANUAL);
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.indicator_shuffle) {
                                // Toggle shuffle
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (viewId == R.id.indicator_repeat) {
                                    // Cycle through repeat modes
                                    final Playlist.RepeatMode current = getRepeatMode();
                                    switch (current) {
                                        case OFF:
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;

                                        case ONE_TRACK:
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;

                                        case ALL_TRACKS:
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateTrackContextMenu. Cases that return skip the shared analytics step at the end; cases
     * that break reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        // -1 means the menu item has no track attached
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupItemId = item.getGroupId();
        Intent intent = null;

        switch (groupItemId) {
            case REQUEST_METADATA:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingItem has to be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            // Each sound action needs two grants: write-settings first, possibly through the
            // system screen, then storage inside setSoundWithPermission. A disabled action just
            // consumes the click.
            case REQUEST_ACTION_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ACTION_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ACTION_RINGTONE, trackIndex);
                    }
                }
                return true;

            case REQUEST_ACTION_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ACTION_NOTIFICATION, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ACTION_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case REQUEST_ACTION_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ACTION_ALARM, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ACTION_ALARM, trackIndex);
                    }
                }
                return true;

            case REQUEST_ACTION_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // When the built text is empty, the app name is shared instead, in the
                            // same listening_to format.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Downloads a remote, non-live track and then plays it. The play request is wrapped in
            // a PendingIntent that the cache service fires when the download ends. It carries the
            // track index, playlist id, manager prefix, title and a second PendingIntent that
            // reloads the saved playlist.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A new request code from NotificationIds.next keeps each PendingIntent
                        // distinct; with equal codes and equal intents the system would return the
                        // same PendingIntent.
                        final int requestCode = NotificationIds.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.SolsaLix.goodapp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio307992_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.SolsaLix.goodapp.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio307992_PlaylistManager.createLoadIntent(this, "Audio307992_playlist.json");
                        playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service is called directly; otherwise
                            // AudioCacheService is started with the same URI and autoplay intent
                            // as extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent serviceIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            break;
                        }

                        // Reached only when no PendingIntent was obtained; the error toast
                        // replaces the download.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Queues a remote, non-live track for download without autoplay, directly or through
            // the DOWNLOAD intent.
            case 12:
                // Queue the track for download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                // Play the track
                playTrackAt(trackIndex);
                break;

            // Pause and stop act only when the row is the service's current track on this
            // playlist. startPosition and autoplay are reset first.
            case 16:
                // Pause the track if it is the current one
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 17:
                // Stop the track if it is the current one
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            // For the track now playing on this playlist, the player seeks to 0 and the stored
            // cache progress is reset. For any other row only the stored progress is reset, and
            // only if the cache service is connected. The list is redrawn whenever something
            // changed.
            case 18:
                // Rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    boolean cacheChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached copy directly when the cache service is connected, or through the
            // DELETE intent when it is not.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }

                        final Intent serviceIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            default:
                // Groups not handled above go to the base class.
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break: a started download-then-play, and the play
        // actions.
        analyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The steps run in order: inflate the controls and wire their listeners, set up the list,
     * restore the saved state, read the launch intent, then build the playlist or ask the manager
     * for it, load the ad and apply the theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio307992_activity_title);

        // Once inflated, the stub leaves the hierarchy, so later lookups of music_controls find
        // the inflated layout root instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id declared in its own root instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Forward buttons to activity methods
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set shuffle
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        boolean haveTrackInfo = false;

        // Playlist RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so it
        // can skip a full relayout on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceNames.getAppNameResId(this);
        }

        // The keys here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A lookup that was in flight forces the playlist to be read from file with no age
                // allowance.
                haveTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation the saved state is non-null, so nothing auto-plays; a launch
        // from the notification is treated the same way.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        final Context context = this;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist. Otherwise an expandable playlist is read from file, and a
        // plain one is built at once from the four resource arrays and shown.
        if (!Audio307992_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableItems(context, R.array.Audio307992_track_types, R.array.Audio307992_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // DAY_IN_MILLIS is 86,400,000 ms, so a saved file up to one day old is accepted; 0
                // is passed while track info state is being restored.
                final long maxAge = haveTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(maxAge);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(context);
                builder.path = "Audio307992/playlist_791088_712673_307992";
                final Playlist.Builder trackBuilder = builder.addTracks(context, R.array.Audio307992_track_files,
                        R.array.Audio307992_track_titles, R.array.Audio307992_track_descriptions,
                        R.array.Audio307992_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the expandable flags are computed here; after re-creation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableItems(context, R.array.Audio307992_track_types, R.array.Audio307992_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows progress at once, or defers it until the menu exists.
            if (Audio307992_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when the activity is created.
            rotation = display.getRotation();
        }

        // Initialize toolbar icons to current theme's primary color
        applyToolbarTheme(-1);
    }

    /**
     * Called once per id until removeDialog discards the dialog. OK and cancel on the info dialog
     * both clear showingTrackInfo so it is not reopened after re-creation. Cancelling the progress
     * dialog cancels a running lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel task
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share entry is forced into the toolbar as an icon, or removed. The refresh entry is kept
     * only for expandable playlists, and a deferred refresh progress starts as soon as its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the base class's delayed ad handling first, then reloads the content ad into its
        // layout.
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a lookup that
        // finishes late never delivers its result to this destroyed instance.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        // The binding itself was released in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Go to the current track scrolls to it when the service plays this
     * playlist. Refresh saves the list position and re-expands. The repeat entries need a
     * playlist, share builds a message, and stop sends the service's stop action. Entries not
     * handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolling needs the service to be playing this playlist with a track loaded;
                // otherwise a no_current_track toast appears.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text plus the shareable URL. Without a loaded
            // track it describes the playlist's current item. With nothing at all it falls back to
            // the app name.
            case R.id.share: {
                String msgText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    // The no_track text is not shared as if it were a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.shouldShareUrl()) {
                        if (msgText.length() > 0) {
                            msgText += " "; // add space
                        }

                        msgText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msgText = describeTrack(playlist.getCurrentItem());
                }

                if (msgText.length() == 0) {
                    msgText = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Runs every time the activity leaves the foreground, so the list position and current
        // track are stored even if the process is later killed.
        super.onPause();

        // Save playback and list position state
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The progress dialog picks a loader from pendingItem. Stream items use MetadataTask,
     * unless the URL is not new, in which case the info shows at once with an empty result. Assets
     * use AssetMetadataTask and all other items use UrlMetadataTask. Every path ends by showing
     * the track info or removing the progress dialog, so the spinner is never left open.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem requested = this.pendingItem;
                if (requested != null) {
                    if (requested.type.isLiveStream()) {
                        // A live stream whose URL is not new skips the network lookup and shows
                        // the item with the empty result.
                        if (isNewMetadataUrl(requested.uri)) {
                            // currentTask is assigned before execute so the progress dialog's
                            // cancel can stop the task at once.
                            final MetadataTask task = new MetadataTask(new Audio307992_StreamStatusCallback(this, requested));
                            currentTask = task;
                            task.execute(requested.uri);
                            return;
                        }

                        showTrackInfo(requested, PlaylistResult.empty());
                        return;
                    }

                    final TrackInfoListener listener = new Audio307992_TrackTagsListener(this, requested);

                    if (requested.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;
                        try {
                            final String uri = requested.uri;
                            final String folder = playlist.folder;
                            // Assets in a folder are opened by a relative path. Example: folder
                            // music and URI a.mp3 give music/a.mp3; a null or empty folder uses
                            // the URI alone.
                            final String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                // Show what is known about the track without its metadata
                                handler.post(new Audio307992_ShowItemInfo(this, requested));
                            }
                            return;
                        }
                    }

                    // Any item that is neither a live stream nor an asset has its tags read from
                    // its URI in the background.
                    final UrlMetadataTask task = new UrlMetadataTask(listener);
                    currentTask = task;
                    task.execute(requested.uri);
                    return;
                }

                // With no pending item, for example after re-creation that restored none, the
                // dialog is dismissed with a toast that the track info could not be had.
                if (handler != null) {
                    handler.post(new Audio307992_ShowTrackInfoError(this));
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Filled only while the dialog should be showing and its view exists. Each of the
                // five sections below shows its heading, divider and text together, or hides all
                // three when its text is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status section is filled only for live streams with a non-empty
                    // result, because fillTrackInfo leaves it empty otherwise.
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll back to saved position once the scroll view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat entries always
        // follow the stored modes rather than the last click.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the context-menu action groups, so each grant applies its own sound
     * type to pendingTrackIndex. A denial does nothing. The pending pair is cleared after every
     * result, whether granted, denied or unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACTION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Handle ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ACTION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Handle notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ACTION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Handle alarm sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on return: the last EXPANDED status triggers a
        // fresh expansion, SAVED reloads the file with one day allowed, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio307992_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read back in onCreate. The dialog's scroll offset is read from the
     * live view only while the info dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if ((trackInfoView != null)) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save fields needed to populate track info dialog
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The deferred-progress and refresh-entry flags are saved so the re-created menu shows the
        // same refresh state.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save track title to state in case it is set to error message
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is done or pending, and registers each receiver that is not
     * registered yet. updatePlayerUi runs at once; with no service connected it shows the reset
     * controls until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // START with PLAYER_TYPE 0 is the intent used for binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent serviceIntent = new Intent("com.SolsaLix.goodapp.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register player receiver
        if (audioReceiver == null) {
            // Player state, now-playing text, position, track changes and errors all arrive
            // through this one receiver.
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.broadcast.STATE_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolsaLix.goodapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (playlistReceiver == null) {
            // Load, failed load, save, expansion and error results from the playlist manager all
            // reach PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // running expansion is not overwritten with the older list.
        if (playlistExpandable && !Audio307992_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only when a bind exists or is pending; both flags are then cleared.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int textColor) {
        // -1 means no swatch. textColor is passed on as is, and -1 there makes
        // applyToolbarTheme use the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            // The inflated controls keep the music_controls id from their own layout, so their
            // background takes the swatch color.
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The content layout is chosen by overriding the no-argument setContentView.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the success and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SolsaLix.goodapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists are adopted with the
     * stored modes reapplied, handed to the service, and shown. A failed load falls back to
     * expanding. An expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist is replaced: true when the service has no playlist or
                // holds the old one. In that case the new playlist is also handed to the service
                // below.
                final boolean sameServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist localPlaylist = Audio307992_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    // The stored modes override any saved with the file, so the list follows the
                    // indicators.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist(); // Include added shuffle and repeat information

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackTracked();
                    updatePlayerUi();
                    isDebugLogging();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        // Start blinking current track position
                        resumeBlinking();
                    }

                    isCacheSyncEnabled();
                }
            } else if ("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old playlist file is rebuilt by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sameServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist localPlaylist = Audio307992_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheSyncEnabled();
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.SolsaLix.goodapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Reacts to the player's broadcasts only while the service plays the playlist shown here;
     * every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean samePlaylist = isPlayingCurrentPlaylist();
            if (!samePlaylist) {
                // Different playlist than what we are showing -- ignore broadcasts
                return;
            }

            if ("com.SolsaLix.goodapp.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.SolsaLix.goodapp.extra.STATE");
                // valueOf needs the STATE extra; a missing extra makes it throw a
                // NullPointerException.
                switch (AudioService.State.valueOf(stateName)) {
                    // A new track is being prepared, so the title is updated, the pause button
                    // shown, the blinking stopped and the position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // The track has changed -- make sure seekbar is reset to zero and text shows 0:00
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    case Playing:
                        isPlaybackTracked();
                        // A full refresh on Playing also restarts the one-second progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the elapsed time until playback resumes or stops.
                        resumeBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current-track display follows the
                // player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SolsaLix.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    final int position = intent.getIntExtra("com.SolsaLix.goodapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isDebugLogging();
                }
            } else if ("com.SolsaLix.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTracked();
                String title = intent.getStringExtra("com.SolsaLix.goodapp.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and the title shows
                // something else, the new text is blanked instead.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTitle(title);
            } else if (!"com.SolsaLix.goodapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SolsaLix.goodapp.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place, and updatePlayerUi keeps it there
                // because it is not the no_track text.
                final String message = intent.getStringExtra("com.SolsaLix.goodapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records of every playlist row in line with the files
     * on disk and the player's state. It reads the activity held in its activity field and returns
     * whether any record changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307992 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both conditions are read once per pass; an unmounted medium counts every cached
                // file as missing.
                final boolean mediaMounted = ConnectivityChecker.isMediaMounted();
                final boolean connected = ConnectivityChecker.isAvailable();

                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item comes from
                    // AudioItem.empty(), so no row here is marked active.
                    final AudioItem activeItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The isCancelled check lets onStop end a long pass between rows.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean itemIsActive = item.isSameAs(activeItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record marked downloaded whose file is gone loses its
                                // downloaded flag. A record with DOWNLOADED status but no flag
                                // gets the flag if its file exists, and is reset to NONE if it
                                // does not.
                                if (cacheItem.downloaded) {
                                    // Mark removable item unavailable when its file is gone
                                    final boolean fileExists = mediaMounted && activity.isCachedFileAvailable(cacheItem.path);
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean localFileExists = mediaMounted && activity.isCachedFileAvailable(cacheItem.path);
                                    if (localFileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are re-enqueued only while a connection is
                                // available, and only for remote, non-live items.
                                if (connected && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    // Resume queued download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // A playing or streaming record left on a row the player is
                                    // not on becomes STOPPED.
                                    if (!playingThisPlaylist || !itemIsActive) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Reflect the player state on the active item
                            if (playingThisPlaylist && itemIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service -- only check cached files
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    final boolean fileExists = mediaMounted && activity.isCachedFileAvailable(cacheItem.path);
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean localFileExists = mediaMounted && activity.isCachedFileAvailable(cacheItem.path);
                                    if (localFileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into an Object, which onPostExecute casts back to Boolean.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean cacheChanged = (Boolean) result;

            // A cancelled pass never redraws, even if it changed records before stopping.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
