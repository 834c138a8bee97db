/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView, runs the play, pause,
 * seek, skip, shuffle and repeat controls, and sends every playback command to AudioService as an
 * intent while reading its state through a bound reference. The playlist is either built at once
 * from the Audio307994_track_* resource arrays or, when those hold expandable items, loaded,
 * expanded and saved by Audio307994_PlaylistManager, which hands it over through its static
 * current playlist and reports by local broadcast. The playlist field is shared with the service:
 * on connection or arrival the activity adopts the service's instance of the same playlist, or
 * gives the service its own. onStart binds and registers the receivers; onStop saves, unbinds and
 * unregisters. The row context menu adds track info, sharing, downloads, and setting a track as a
 * system sound behind a write-settings and then storage permission flow.
 */
package com.SolsaLix.goodapp;

import android.Manifest;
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
 * One instance serves as the row-click listener, the row context-menu listener and the click
 * listener of every control button. refreshAdapter hands this object to PlaylistAdapter three
 * times, and onCreate sets it on the play, pause, prev, next, shuffle and repeat buttons.
 */
public class Audio307994
        extends AndromoActivity
        implements PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener,
        View.OnClickListener {
    /**
     * Context-menu group ids. Each entry's item id is the playlist position, so
     * onContextItemSelected takes the action from the group id and the track from the item id.
     * onCreateTrackContextMenu adds only groups 1 to 4 and 6. Groups 11 to 19 are handled in the
     * nested switch of onContextItemSelected.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAYLISTS_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_PLAYLISTS_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_PLAYLISTS_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAYLISTS_PLAY = 14;
    private static final int MENU_GROUP_PLAYLISTS_RESUME = 15;
    private static final int MENU_GROUP_PLAYLISTS_PAUSE = 16;
    private static final int MENU_GROUP_PLAYLISTS_STOP = 17;
    private static final int MENU_GROUP_PLAYLISTS_RESTART = 18;
    private static final int MENU_GROUP_PLAYLISTS_DELETE_DOWNLOAD = 19;

    /**
     * Name of the saved playlist file. It is sent with every load, expand and save intent to
     * Audio307994_PlaylistManager, and with the nested load intent that download-and-play
     * attaches.
     */
    private static final String PLAYLIST_FILENAME = "Audio307994_playlist.json";

    /**
     * The list index, current track and player state keys go to the activity's own preferences
     * through saveListPosition. The other keys are written to the instance-state Bundle by
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_LIST_TRACK = "currentTrack";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra holding a track index to play on launch. onCreate reads it into autoPlayTrack,
     * with -1 meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs. showDialog builds each dialog once through onCreateDialog and
     * refills it through onPrepareDialog each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These also serve as runtime-permission request codes, and as the value kept in
     * pendingRequestType.
     */
    private static final int PERMISSION_REQUEST_MODIFY_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_MODIFY_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_MODIFY_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It differs from the permission codes 1 to
     * 3, so onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;

    @SuppressWarnings("FieldCanBeLocal")
    private static boolean debugEnabled = true;
    /**
     * Static helper shared by all instances; here only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. Several branches compare it with the no_track string
     * to decide whether the title may be overwritten. It is saved in the instance state so a
     * recreated activity shows the same title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * first connection completes, so each user of it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reference filled by cacheServiceConnection. Where it is null, the download,
     * queue and delete menu actions send intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. The three receivers are registered through it in onStart and removed
     * in onStop, so they only receive broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // For track info display
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it only while
     * the dialog is showing, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. setTrackInfo or the tag listener fills them, and
     * onPrepareDialog hides each heading, divider and text group whose value is null or empty. All
     * six survive recreation through the Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null the lookup is unfinished:
     * onSaveInstanceState parcels it, and onCreate, finding it again, treats the screen as still
     * fetching.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * URL of a stream that already returned no metadata; isNewMetadataUrl refuses a second query
     * for it. Being volatile, a write from any thread is visible to the main thread. The value is
     * kept across recreation even when null.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resource arrays contain expandable items. It selects manager-based
     * loading in onCreate, the save in onStop and the status check in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and the service clears it
     * after trying to auto-play.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    // Widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the options menu. It is null before the menu is built, or when
     * needRefreshAction removes the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * replay it. It is saved with the instance state so a recreation keeps the indicator.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set just before the info dialog is shown, and cleared by its OK button or cancel.
     * onPrepareDialog fills the dialog only while it is set. When onCreate restores it as true,
     * the playlist file is loaded with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. After a connection or a manager broadcast it can be the same object
     * the service holds, so index and mode changes made here are then seen by the service as well.
     */
    private Playlist playlist;
    private CacheController pendingLoader;

    /**
     * Views are found lazily by the setters and helpers. onStop nulls seekBar and trackTitleView
     * so they are looked up again after the next onStart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate resolves the app-name resource through ResourceNames. The share
     * actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * -1 when no sound request is waiting. Otherwise they hold the PERMISSION_REQUEST_MODIFY_*
     * code and the playlist position between a permission dialog and its answer.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused, so a new shuffle or repeat message
     * replaces the text already on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colours for the control icons. applyIconColors replaces both from the toolbar theme or from
     * the swatch text colour. The secondary colour tints the shuffle and repeat indicators while
     * those modes are off.
     */
    private int iconColorNormal = 0xDFFFFFFF;
    private int iconColorSecondary = 0xDFFFFFFF;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, so a second onStart before the connection
     * does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink tick applies to the current-time text.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Built on the construction thread, which is the main thread, so runnables posted to it can
     * touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from EXTRA_AUTO_PLAY_TRACK, or -1. onServiceConnected or refreshAdapter
     * uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object comes from the binder's serviceRef. The null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times, title and buttons match the service before the
            // two playlists are reconciled.
            updateSeekBar();

            // A paused track of this playlist makes the current time blink, just as the Paused
            // state broadcast does.
            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity switches to the service's instance, so both sides share one index and
            // player state. If the service holds an empty playlist or none, it is given this
            // playlist. If it holds a different playlist, neither side changes.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;

                        // Same reset that playTrackAt and the menu actions apply before playback
                        // commands: start position 0 and autoplay off.
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist is being used - make sure the service starts with the correct playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }

                // A track named by the launch intent is played whatever the service is doing. For
                // example, AutoPlayTrack 3 starts track 3 even over other playback. The plain
                // auto-play below, and both branches in refreshAdapter, only start when the
                // service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // As in refreshPlaylistView, auto-play never interrupts playback, and never
                    // resumes this playlist while it is paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The shuffle and repeat indicators are redrawn last, from the stored modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio307994_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // pendingLoader is cleared together with the binding.
            pendingLoader = null;
        }
    };

    // Toggles the current time display on and off while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick applies timeBlinkVisible and then inverts it, so successive ticks alternate
        // between VISIBLE and INVISIBLE. Nothing happens before the time view has been found.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing, and stops
     * as soon as it does not. updateSeekBar, and through it the Playing state broadcast, start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the time reads 0:00.
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        setCurrentTimeText(TimeFormatter.format(currPosition));
                    } else {
                        seekBar.setProgress(currPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then a parenthesised list of whichever of artist,
     * album and year are non-empty, then the URI when the item allows sharing it, all wrapped in
     * the listening_to string. For example, title Song, artist A, no album and year 1999 gives
     * Song (A, 1999). An item with no title uses its URI alone, whether or not URL sharing is
     * allowed.
     */
    private String describeItem(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String docTitle = audioItem.title;
            if ((docTitle != null) && (docTitle.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The nested branches put ", " only between values that are present, so no empty
                // slot and no trailing comma appear.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = docTitle + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", ";
                            metadata += album;
                            if (hasYear) {
                                metadata += ", ";
                                metadata += year;
                            }
                        } else if (hasYear) {
                            metadata += ", ";
                            metadata += year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", ";
                            metadata += year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }

                    metadata += ")";
                    docTitle = metadata;
                }

                // The URI is appended only when shouldShareUrl is true. docTitle is never empty at
                // this point, so the separating space is always added.
                if (audioItem.shouldShareUrl()) {
                    if (docTitle.length() > 0) {
                        docTitle += " ";
                    }

                    docTitle += audioItem.uri;
                }

                desc += docTitle;
            } else {
                // Must rely on URL alone
                String url = audioItem.uri;
                // An item with neither title nor URI yields the listening_to text with an empty
                // argument.
                if ((url != null) && (url.length() > 0)) {
                    desc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is granted. requestType is a
     * PERMISSION_REQUEST_MODIFY_* code, not a RingtoneManager type. It doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set. On the
     * granted path both pending fields are reset here. On the request paths they stay set until
     * the dialog or the result callback clears them.
     */
    private void requestSoundPermission(int requestType, int audioItemIndex) {
        // Stored before any branch so the rationale dialog and onRequestPermissionsResult can
        // recover the request.
        pendingRequestType = requestType;
        pendingTrackIndex = audioItemIndex;

        // Writing the sound needs external storage. Without that grant the system permission
        // dialog is shown, preceded by the rationale dialog when the platform asks for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This passes the stored code, which equals the
                                        // requestType argument. The answer arrives in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio307994.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Already granted: the request code is mapped to its RingtoneManager type and the
            // sound is set at once. An unknown code sets nothing but still clears the pending
            // fields.
            switch (requestType) {
                case PERMISSION_REQUEST_MODIFY_RINGTONE:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_MODIFY_NOTIFICATION:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_MODIFY_ALARM:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio307994_PlaylistManager to read the saved playlist file with expirationMillis as
     * its maximum age. PlaylistManagerReceiver then gets PLAYLIST_LOADED, and takes the playlist
     * from the manager, or PLAYLIST_NOT_LOADED, which starts expandPlaylist instead. onCreate
     * passes 0 when the info dialog is showing or being filled, and one day otherwise; onRestart
     * passes one day.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent loadIntent = new Intent("com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.LOAD",
                null, this, Audio307994_PlaylistManager.class);
        loadIntent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(loadIntent);
    }

    /**
     * Builds the info dialog texts from a stream status result. Only null, or the very instance
     * PlaylistResult.empty() (compared by reference), takes the short path with the plain title.
     * Otherwise the title gets two line separators and the song title when that is non-empty, for
     * example Radio X, a blank line, then Now Song. The status block lists online or offline
     * (status non-zero means online), current and unique listeners, peak and maximum listeners,
     * and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, PlaylistResult playlistResult) {
        String statusInfo;
        if ((playlistResult != null) && (playlistResult != PlaylistResult.empty())) {
            String lineSep = System.getProperty("line.separator");

            // getSongTitle() must not be null for a non-empty result, since its length is read
            // directly.
            trackInfoTitle = playlistResult.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + playlistResult.getSongTitle()
                    : item.title;

            statusInfo = new StringBuilder()
                    .append(getString(playlistResult.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            playlistResult.currentListeners,
                            playlistResult.uniqueListeners)).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            playlistResult.peakListeners)).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            playlistResult.maxListeners)).append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            playlistResult.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            statusInfo = "";
        }
        // Artist, album and year are reset to empty, so onPrepareDialog hides their sections and
        // no values from an earlier track remain.
        trackInfoShoutcast = statusInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Works from any thread. The task fields are cleared at once, so the lookup no longer counts
     * as pending in saved state. The dialog work is posted to the main-thread handler: it removes
     * the progress dialog, fills the texts, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult playlistResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, playlistResult);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup whose progress dialog Audio307994_TrackTagsListener or
     * _ShowItemInfo has just removed, so that it is no longer saved as an unfinished fetch.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog's views are filled from the trackInfo fields by onPrepareDialog, which the
     * showDialog(DIALOG_TRACK_INFO) after each call runs, so nothing is left to do here.
     */
    void updateTrackViews() {
    }

    /**
     * The info dialog opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary colour. SHUFFLE keeps the current icon
     * and tints it with the normal colour. Any other mode returns early after the secondary tint.
     * Nothing happens when the indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int iconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = iconColorSecondary;
                    break;

                case SHUFFLE:
                    iconColor = iconColorNormal;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * stores it under PLAYLIST_MODE, and shows message when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reordered first. Switching to SEQUENTIAL only sets the mode
            // field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When both fields point at one shared instance, the shuffle above has
                // already changed it and hasSameOrder is true, so it is not shuffled a second
                // time.
                boolean playlistsAreDifferent = ((playlist != null) ?
                        (servicePlaylist.hasSameOrder(playlist) == false) : true);
                if (playlistsAreDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save mode to shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf. commit writes
                // synchronously on the calling thread.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS draw the plain repeat icon, and ONE_TRACK draws the repeat-one icon. The
     * setColorFilter after the switch tints OFF with the secondary colour and the other two with
     * the normal colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int iconColor;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = iconColorSecondary;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = iconColorNormal;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = iconColorNormal;
                    break;

                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then the local playlist, redraws the indicator and stores the name
     * under REPEAT_MODE, which getRepeatMode reads before any playlist value. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save mode to shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and outside touches, which press neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when asked for and while the service holds this playlist;
     * otherwise the play button shows. When both views exist, exactly one of them is visible after
     * the call. Both are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean showPauseButton = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a file name. Otherwise the path the service reports for
     * that name must exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A URL equal to lastBadUrl already returned no metadata. A null URL counts as unchanged.
     */
    private boolean isNewMetadataUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Stores the request, asks the user, then opens the system screen that grants this package
     * write-settings access. On return, onActivityResult checks canWriteSettings again and, if
     * access was granted, continues with requestSoundPermission. Setting a sound can therefore
     * take two grants in a row: system settings, then storage. Declining or cancelling clears the
     * pending fields.
     */
    private void requestWriteSettings(int requestType, int audioItemIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = audioItemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.SolsaLix.goodapp"));
                                startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives the service a new playlist instance while keeping its place; a service without a
     * playlist simply receives it. When the service's playlist does not match the activity's, the
     * new one must be isSameAs it, or the method returns. The current index is kept if the
     * service's item there is still its current item. Otherwise the current item is looked up in
     * the new playlist by identity, then by URI. For example, a playing track that moved from 4 to
     * 2 makes index 2 current. The player state is then copied.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if ((currentTrackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) &&
                (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An iconColor of -1 means no colour was given. The toolbar theme's text colour is then used,
     * or the previous iconColorNormal if the theme attribute is missing. iconColorSecondary (shuffle
     * and repeat) is the theme's secondary text colour derived with iconColorNormal; without a
     * toolbar theme it equals iconColorNormal.
     */
    private void applyIconColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                iconColorNormal = iconColor;
            }
        } else {
            iconColorNormal = iconColor;
        }
        iconColorSecondary = iconColorNormal;

        // The toolbar theme is resolved again so the secondary colour is derived even when an
        // explicit colour was passed in.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColorSecondary = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), iconColorNormal);
        }

        // The transport buttons, the title and both time texts take the normal colour. The shuffle
        // and repeat indicators take the secondary colour until their update methods tint them
        // again.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColorNormal);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColorNormal);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColorNormal);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid position, item
     * not a live stream, and not a ringtone on a device without telephony. Each failure shows a
     * long toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back with RINGTONE_SET or ERROR. The type must be one of
     * the three sound types, because the failure messages name it through getSoundTypeName.
     */
    private void setAsSound(int ringPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(ringPosition)) {
                    audioItem = playlist.getItem(ringPosition);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String failureText = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, failureText, Toast.LENGTH_LONG).show();
                    } else if ((isPhoneCapable() == false) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String failureText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, failureText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * Moves the local current index, then makes the service play that position of this playlist
     * through a play-action intent. The item is taken from the adapter, so nothing is sent when
     * there is no adapter or it returns no item. If the service is not yet bound, the same intent
     * is used to bind it, and the control update waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((newItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached title view makes updateSeekBar treat the title as stale and
            // replace it with the service's now-playing text.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String currentText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    private static String analyticsAudioTag() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so the no_track comparisons and the
     * saved state still see the latest text.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service and saves it
     * afterwards. The playlist passed statically carries the path, type, current modes and owner
     * class. The refresh indicator stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307994_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio307994/playlist_791088_712673_307994";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio307994_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307994_track_files);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307994_track_titles);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307994_track_descriptions);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307994_track_types);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * scrolls to the row saved by saveListPosition. Auto-play needs both a playlist and the
     * service. An explicit autoPlayTrack, or track 0 on a fresh start, is played when the service
     * is stopped, or paused on a different playlist. For example, a service paused on this same
     * playlist starts nothing. A service that is playing is never interrupted here.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The row layout is audio_list_row_audio307994.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio307994));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from the getPrefs file that holds
        // the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without the service the auto-play fields stay set, and onServiceConnected handles them
        // when the connection arrives.
        if ((playlist != null) && (audioService != null)) {
            // The explicit track is cleared even when the service's state prevents it from
            // playing.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !(playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && playlistChanged) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playlistChanged = !(playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && playlistChanged) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The shuffle and repeat names live in this fixed-name file, apart
     * from the activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SolsaLix.goodapp.AudioActivity", 0);
    }

    /**
     * The lookup defaults to OFF and valueOf never returns null, so the stored or default value
     * wins whenever a preferences object exists; the playlist and the service are consulted only
     * when it is null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode getMode = null;

        // Shared preferences override playlist when determining mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            getMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (getMode == null) {
            if (playlist != null) {
                getMode = playlist.repeatMode;
            } else if (audioService != null) {
                getMode = audioService.getRepeatMode();
            } else {
                getMode = Playlist.RepeatMode.OFF;
            }
        }

        return getMode;
    }

    /**
     * Same order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode getMode = null;

        // Shared preferences override playlist when determining mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            getMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (getMode == null) {
            if (playlist != null) {
                getMode = playlist.shuffleMode;
            } else if (audioService != null) {
                getMode = audioService.getShuffleMode();
            } else {
                getMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return getMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player-state name and current index. refreshAdapter scrolls back to the stored
     * row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SAVED_STATE_LIST_INDEX, newIndex);

                    if (playlist != null) {
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_STATE_LIST_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     * Controls and broadcasts use it to ignore playback of another playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the access is checked through Settings.System.canWrite; on earlier releases true
     * is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable. Only a reported PHONE_TYPE_NONE marks a device
     * without telephony.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is kept in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Looks up the seek bar if needed, then sets the progress and the current time to zero.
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
     * refreshPending is cleared in both cases, so a later menu rebuild does not show the indicator
     * again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Redraws every control from the service, looking up the seek bar again because onStop nulls
     * it. With no service, or a service on another playlist, the bar is disabled, both times read
     * 0:00, the title shows no_track and the blink stops. Otherwise max and progress follow the
     * service. The title is replaced only when its view was just reset or the text is null or
     * no_track. The updater starts while playing, and a new seek listener is set.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (isPlayingPlaylist() == false)) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currPosition = audioService.getCurrentPosition();
                    String positionString;
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        positionString = TimeFormatter.format(currPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);

                    String totalTimeString = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeString);

                    // Restarts the one-second progress updater, which stops itself once playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only while it still holds this
                        // playlist, but the time text follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist travels through the manager's static current playlist, which is set before the
     * intent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.SAVE",
                null, this, Audio307994_PlaylistManager.class);
        saveIntent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio307994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Visibility is forced back to VISIBLE after stopping, so a blink that ended on an invisible
     * tick does not leave the time hidden.
     */
    private void stopTimeBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from getShuffleMode and getRepeatMode, so the stored preferences
     * decide, not the playlist fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsAudioTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the position as its item id. A null item gets the generic header and no info
     * entry, but can still get the sound and share entries. The ringtone entry also needs a
     * telephony device, as setAsSound does.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneCapable()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(MENU_GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here, and its result code is not
     * used; access is read again through canWriteSettings. When access is granted and both pending
     * values are set, the storage step follows. When it is refused, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist, then plays its current index, or index
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int whichTrack = 0;
                    if (playlist != null) {
                        whichTrack = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", whichTrack);

                    startIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    analyticsAudioTag();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Entries with an item id of -1 go to the superclass. A plain break inside the inner switch
     * continues to the lines after that switch and returns true. break menuGroups leaves the outer
     * switch and also ends at return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Item ids are playlist positions (see onCreateTrackContextMenu) and group ids choose the
            // action. The track-info group is handled in the else branch at the bottom.
            if (groupId != MENU_GROUP_TRACK_INFO) {
                Intent shareIntent = null;
                menuGroups:
                switch (groupId) {
                    // Each sound entry may take two steps: write-settings access through
                    // requestWriteSettings when canWriteSettings is false, then storage through
                    // requestSoundPermission, which sets the sound once both are granted. A
                    // disabled entry still reports the item as handled.
                    case MENU_GROUP_SET_AS_RINGTONE:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestSoundPermission(PERMISSION_REQUEST_MODIFY_RINGTONE, itemId);
                                return true;
                            }
                            requestWriteSettings(PERMISSION_REQUEST_MODIFY_RINGTONE, itemId);
                            return true;
                        }
                        break;

                    case MENU_GROUP_SET_AS_NOTIFICATION:
                        if (allowNotification) {
                            if (canWriteSettings()) {
                                requestSoundPermission(PERMISSION_REQUEST_MODIFY_NOTIFICATION, itemId);
                                return true;
                            }
                            requestWriteSettings(PERMISSION_REQUEST_MODIFY_NOTIFICATION, itemId);
                            return true;
                        }
                        break;

                    case MENU_GROUP_SET_AS_ALARM:
                        if (allowAlarm) {
                            if (canWriteSettings()) {
                                requestSoundPermission(PERMISSION_REQUEST_MODIFY_ALARM, itemId);
                                return true;
                            }
                            requestWriteSettings(PERMISSION_REQUEST_MODIFY_ALARM, itemId);
                            return true;
                        }
                        break;

                    // Sharing sends a plain-text ACTION_SEND built by describeItem, using the
                    // app-name text when the description is empty. A missing playlist or item
                    // shows a toast instead.
                    case MENU_GROUP_SHARE:
                        if (allowShare) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = describeItem(audioItem);
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to,
                                            ResourceNames.getAppName(this, appNameResId))
                                            : description;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            // Download-and-play accepts only remote items that are not live
                            // streams. It builds a play PendingIntent for AudioService carrying
                            // the position, the playlist id, the manager prefix, the title and a
                            // nested PendingIntent that loads the saved playlist. That
                            // PendingIntent goes to the bound cache service or, when none is
                            // bound, into a DOWNLOAD intent with AUTOPLAY set.
                            case MENU_GROUP_PLAYLISTS_DOWNLOAD_AND_PLAY:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if ((audioItem != null) && audioItem.isRemote()
                                            && !audioItem.type.isLiveStream()) {
                                        // Request codes come from NotificationIds.next(). The
                                        // system keeps PendingIntents with different request codes
                                        // apart even when their intents are equal.
                                        int requestCode = NotificationIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.SolsaLix.goodapp.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio307994_PlaylistManager.getPrefix());
                                        if ((title != null) && !title.isEmpty()) {
                                            playIntent.putExtra("com.SolsaLix.goodapp.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio307994_PlaylistManager.createLoadIntent(this,
                                                PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent =
                                                PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                // The bound cache service receives the URI and the
                                                // play PendingIntent directly; the break then leads
                                                // to return true.
                                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Queueing uses the same remote, non-live filter. It either enqueues
                            // on the bound cache service or sends a DOWNLOAD intent with AUTOPLAY
                            // false.
                            case MENU_GROUP_PLAYLISTS_QUEUE_DOWNLOAD:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if ((audioItem != null) && audioItem.isRemote()
                                            && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Cancelling needs the bound cache service. Without it nothing is
                            // sent, and the entry ends at the final return true.
                            case MENU_GROUP_PLAYLISTS_CANCEL_DOWNLOAD:
                                if ((playlist != null) && (audioCacheService != null)) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Play and resume both start the row through playTrackAt.
                            case MENU_GROUP_PLAYLISTS_PLAY:
                            case MENU_GROUP_PLAYLISTS_RESUME:
                                playTrackAt(itemId);
                                break;

                            // Pause and stop act only when the row is the current track of this
                            // playlist in the service.
                            case MENU_GROUP_PLAYLISTS_PAUSE:
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    // startPosition and autoplay are cleared before each
                                    // user-driven play, pause or stop.
                                    audioService.startPosition = 0;
                                    audioService.setAutoplay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;

                            case MENU_GROUP_PLAYLISTS_STOP:
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoplay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;

                            // Restarting the current track seeks the service to 0 and also zeroes
                            // the cached progress. On any other track only the cached progress is
                            // zeroed, which needs the cache service. The list is then redrawn so
                            // the row shows the reset.
                            case MENU_GROUP_PLAYLISTS_RESTART:
                                if ((audioService != null) && (playlist != null)) {
                                    boolean positionReset = false;
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoplay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        }
                                        positionReset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        positionReset = true;
                                    }
                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            // Deletion goes to the bound cache service, or else to a DELETE intent
                            // for AudioCacheService.
                            case MENU_GROUP_PLAYLISTS_DELETE_DOWNLOAD:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        analyticsAudioTag();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info parks the item in pendingTrackInfoItem and shows the progress dialog;
                // onPrepareDialog for that dialog starts the lookup.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, reads the auto-play extras, then either
     * asks the manager for the playlist or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio307994_activity_title);

        // The controls layout is inflated into the music_controls stub. NO_ID lets the inflated
        // root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired to onClick here. Play and pause are also cached for
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list gets a LinearLayoutManager, kept in layoutManager so the scroll position can be
        // saved and restored.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceNames.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info texts, the title, the refresh state and the expandable flag. A
        // parcelled pendingTrackInfoItem marks a lookup that was still running when the old
        // instance saved its state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(SAVED_STATE_LAST_BAD_URL);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a rotation brings a saved state, so nothing auto-plays. A launch from a
        // notification also skips auto-play.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // There are three start-up paths. If the playlist is not loaded and is expandable, it is
        // loaded from file by the manager service. If it is not expandable, it is built from the
        // resource arrays right here. While the manager is loading or expanding, playlist is not
        // assigned here: it comes with the manager's broadcast, and only a running expansion is shown.
        if (!Audio307994_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.hasExpandableItems(this, R.array.Audio307994_track_types,
                    R.array.Audio307994_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // One day is sent as the maximum age of the saved playlist file.
                long expirationMilliSecs = DateUtils.DAY_IN_MILLIS;
                // 0 instead of one day is sent while the info dialog is showing or being filled.
                if (showingTrackInfo || gettingTrackInfo) {
                    expirationMilliSecs = 0L;
                }
                loadPlaylist(expirationMilliSecs);
            } else {
                // Non-expandable tracks are read straight from the four arrays. The stored shuffle
                // and repeat modes are applied before build, and the adapter is filled at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio307994/playlist_791088_712673_307994";
                Playlist.Builder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio307994_track_files,
                        R.array.Audio307994_track_titles,
                        R.array.Audio307994_track_descriptions,
                        R.array.Audio307994_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // While a manager job runs, only a fresh start recomputes the flags; a recreation
            // keeps the restored ones.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.hasExpandableItems(this, R.array.Audio307994_track_types,
                        R.array.Audio307994_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Only a running expansion shows the refresh indicator; a load in progress does not.
            if (Audio307994_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The icons start in the toolbar theme colours; onToolbarSwatchReady may recolour them
        // later.
        applyIconColors(-1);
    }

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog builds a new one. With no task, the cancel only dismisses
                // it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays an always-visible action with its icon, or is removed when showShareAction is
     * false. The refresh item is kept only when needRefreshAction is set, and a refresh requested
     * earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // Allow refresh if expandable
        if (needRefreshAction) {
            // Kept so showRefreshItem and hideRefreshItem can expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled with interruption and the references are dropped.
        // The service was already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are not handled here, or that leave handled false, are passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Scrolls to the service's current track only when the service holds this playlist and
            // has a track; otherwise a toast is shown.
            case R.id.goto_current_track:
                if (isPlayingPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // The scroll position is saved before the manager rebuilds the playlist.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                analyticsAudioTag();
                getActivityTitleForAnalytics();
                break;

            // The repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // The share text comes from the service's now-playing text, plus the item URI when
            // sharing it is allowed. Without a service track it comes from describeItem of the
            // local current item. The app-name text is the last fallback.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        // The service text is used only when it is non-empty and not the no_track
                        // string.
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // Reached when neither the service nor the playlist gave any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
            break;

            // The mode is changed but handled stays false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause so refreshAdapter can restore it.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. It fills the info dialog from the stored fields,
     * or starts the metadata lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is set. showTrackInfo and the
                // tag listener set it just before showDialog.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // A section's heading, divider and text are shown together when its value is
                    // non-empty, and hidden together otherwise. The same pattern repeats for
                    // album, year, status and description.
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to stored position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out and the ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // pendingTrackInfoItem comes from onContextItemSelected or from saved state. When
                // it is null, the progress dialog is removed again on the next main-loop pass, with
                // a toast that the track info could not be had.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL already gave an empty result (lastBadUrl) is
                        // not queried again. The info dialog then opens with only the playlist
                        // title and description.
                        if (isNewMetadataUrl(item.uri)) {
                            // The stream status task reports to Audio307994_StreamStatusCallback
                            // for this item. It is kept in trackInfoTask so the progress dialog or
                            // onDestroy can cancel it.
                            MetadataTask shoutcastTask = new MetadataTask(new Audio307994_StreamStatusCallback(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            break;
                        }
                        showTrackInfo(item, PlaylistResult.empty());
                        break;
                    }

                    // Files and URLs are read for their tags, and the result is reported through
                    // Audio307994_TrackTagsListener.
                    TrackInfoListener tagListener = new Audio307994_TrackTagsListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String assetDir = playlist.folder;
                            // Assets are opened below the playlist folder when one is set: folder
                            // tracks and uri a.mp3 give tracks/a.mp3. A null or empty folder uses
                            // the uri alone.
                            String assetPath = ((assetDir != null) && !"".equals(assetDir))
                                    ? assetDir + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the lookup is ended and
                            // Audio307994_ShowItemInfo is posted for the item.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio307994_ShowItemInfo(this, item));
                            }
                        }
                        break;
                    }

                    // Any other item is read from its URI by UrlMetadataTask.
                    UrlMetadataTask urlTask = new UrlMetadataTask(tagListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(item.uri);
                } else if (handler != null) {
                    // With no pending item, Audio307994_ShowTrackInfoError is posted instead.
                    handler.post(new Audio307994_ShowTrackInfoError(this));
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, the stored shuffle and repeat modes mark their submenu items as
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is a PERMISSION_REQUEST_MODIFY_* value, so the sound type follows from it.
     * The pending fields are cleared afterwards in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_MODIFY_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex holds the playlist index saved by
                    // requestSoundPermission. grantResults is empty when the request is dismissed,
                    // and that counts as a refusal.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_MODIFY_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_MODIFY_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here. An EXPANDED status repeats the expansion, and a SAVED
     * status reloads the file with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                    Audio307994_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the title for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is pending, and the scroll offset only while the
        // dialog is showing; otherwise onCreate reads the default 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString(SAVED_STATE_LAST_BAD_URL,
                lastBadUrl);
        savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO,
                showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE,
                trackInfoTitle);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR,
                trackInfoYear);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY,
                refreshPending);
        savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION,
                needRefreshAction);
        savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE,
                playlistIsExpandable);

        savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with its START action unless a binding exists or is under way, then
     * registers each receiver that is not yet registered. updateSeekBar runs at once, so the
     * controls show the no-track state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent startIntent = new Intent("com.SolsaLix.goodapp.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields again after unregistering.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.broadcast.STATE_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolsaLix.goodapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio307994_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection is complete or still pending, so a binding under way is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so that they are looked up again in the layout after the next onStart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text colour goes to
     * applyIconColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the two result actions of SetRingtoneService, registered in onStart.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Successfully set sound
            } else if ("com.SolsaLix.goodapp.SetRingtoneService.ERROR".equals(action)) {
                // Failed to set sound
            }
        }
    }

    /**
     * Handles results from Audio307994_PlaylistManager. The playlist itself is read from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before playlist is replaced, so it compares the service
                // with the previous playlist. It is true when the service has no playlist or holds
                // that one.
                boolean wasPlaying = false;

                if (audioService != null) {
                    // Service is using this playlist, or has none yet
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasPlaying = ((servicePlaylist == null) ||
                            (servicePlaylist.isSameAs(playlist)));
                }

                // The stored modes override those saved with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistInService(playlist);

                    refreshAdapter();
                    updateIndicators();

                    // The loaded playlist is saved straight back, with the modes applied.
                    savePlaylist();

                    // wasPlaying can only be true when audioService was non-null, so the service
                    // receives the new instance without another check.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls follow, and a paused track of this playlist starts the blink.
                    updateSeekBar();

                    if ((audioService != null) && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so it is rebuilt from the resources.
            if ("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same hand-over as for PLAYLIST_LOADED but without the save, since the EXPAND intent
            // already set SAVE_AFTER_EXPANDING. The refresh indicator is hidden even when no
            // playlist arrived.
            if ("com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;

                if (audioService != null) {
                    // Service is using this playlist, or has none yet
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasPlaying = ((servicePlaylist == null) ||
                            (servicePlaylist.isSameAs(playlist)));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio307994_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistInService(playlist);

                    refreshAdapter();
                    updateIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
                return;
            }

            // Errors carry a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
            // hiding the refresh indicator. An unknown name makes valueOf throw.
            if (!"com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SolsaLix.goodapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores every one of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.SolsaLix.goodapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SolsaLix.goodapp.extra.STATE");
                // The state extra carries an AudioService.State name.
                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and buttons, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing redraws everything through updateSeekBar, which also restarts the
                    // progress updater.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A seek reported by the service moves the bar and the time text without restarting
            // the updater.
            if ("com.SolsaLix.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newSeekPosition = intent.getIntExtra("com.SolsaLix.goodapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newSeekPosition);
                    setCurrentTimeText(TimeFormatter.format(newSeekPosition));
                }
                return;
            }

            // An empty text shows no_track. A non-empty one is blanked while the service is
            // stopped and the title does not read no_track, as in the Stopped case.
            if ("com.SolsaLix.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SolsaLix.goodapp.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) &&
                        (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlayingText);
                return;
            }

            // Only the ERROR action reaches this block; its message, when present, replaces the
            // title.
            if (!"com.SolsaLix.goodapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SolsaLix.goodapp.broadcast.ERROR".equals(action)) {
                String errorString =
                        intent.getStringExtra("com.SolsaLix.goodapp.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    /**
     * In the background, reconciles the cache record of each playlist item with the files on disk,
     * the network state and the service, and returns whether any record changed. onPostExecute
     * then redraws the list. The loops check isCancelled on each pass, so the cancel in onStop
     * ends them early.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {
        Audio307994 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean saveInfo = false;
            if ((currentPlaylist != null) &&
                    (activity.audioCacheService != null)) {
                // Connectivity is read once, before the loops.
                boolean connectedToWifi =
                        ConnectivityChecker.isWifiConnected();
                boolean connectedToMobile =
                        ConnectivityChecker.isMobileConnected();

                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    AudioItem currentItem = playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if (selectedItem != null) {
                            String uniqueId = selectedItem.uri;
                            boolean isCurrentItem = selectedItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uniqueId)) {
                                CacheItem info = activity.audioCacheService.getItem(uniqueId);
                                // A downloaded flag is kept only while on Wi-Fi with the cached
                                // file present. A DOWNLOADED status without the flag gets the flag
                                // back under the same test, or falls to NONE.
                                if (info.downloaded) {
                                    if (!(connectedToWifi && activity.isCachedFileAvailable(info.path))) {
                                        activity.audioCacheService.setItemDownloaded(uniqueId, false);
                                        saveInfo = true;
                                    }
                                } else if (info.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (connectedToWifi && activity.isCachedFileAvailable(info.path)) {
                                        activity.audioCacheService.setItemDownloaded(uniqueId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheStatus.NONE);
                                    }
                                    saveInfo = true;
                                }

                                CacheItem.CacheStatus cacheStatus = info.status;
                                // On mobile data, queued remote items that are not live streams
                                // are enqueued again. A PLAYING or STREAMING status is set to
                                // STOPPED on any item other than the current one of this playlist.
                                if (connectedToMobile &&
                                        (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (selectedItem.isRemote() &&
                                            (selectedItem.type.isLiveStream() == false)) {
                                        activity.audioCacheService.enqueueDownload(selectedItem.uri);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) &&
                                        ((playingPlaylist == false) || (isCurrentItem == false))) {
                                    // Only playing item can be in playing state
                                    activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheStatus.STOPPED);
                                    saveInfo = true;
                                }
                            }

                            // Get most recent update for current selected item
                            if (playingPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus cacheStatus;
                                // The current item's status follows the service whether or not the
                                // item is downloaded: STREAMING or PLAYING while playing, PAUSED
                                // while paused. A stopped service leaves the status unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uniqueId, cacheStatus);
                                saveInfo = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded-flag reconciliation runs.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if (selectedItem != null) {
                            String uniqueId = selectedItem.uri;

                            if (activity.audioCacheService.isDownloaded(uniqueId)) {
                                CacheItem info = activity.audioCacheService.getItem(uniqueId);
                                if (info.downloaded) {
                                    if (connectedToWifi && activity.isCachedFileAvailable(info.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uniqueId, false);
                                } else {
                                    if (info.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connectedToWifi && activity.isCachedFileAvailable(info.path)) {
                                        activity.audioCacheService.setItemDownloaded(uniqueId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                saveInfo = true;
                            }
                        }
                    }
                }
            }

            return saveInfo;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean saveInfo) {
            // A cancelled task, or a cache with no changes, leaves the list as it is.
            if (!isCancelled() && saveInfo && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
