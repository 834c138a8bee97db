/*
 * Runs the audio playlist screen. It builds or loads the track list, binds to AudioService for
 * playback, and keeps the controls, rows and mode indicators in step with that service and with
 * AudioCacheService once the cache service is connected. A list comes either straight from
 * resource arrays or through Audio307990_PlaylistManager, whose results return as local
 * broadcasts. Service state arrives through AudioServiceReceiver and the progressUpdater loop.
 * Context-menu actions encode the action as group id and the row as item id. Ringtone actions pass
 * a write-settings step and a storage-permission step, with pendingRequestType and
 * pendingTrackIndex carrying the request between them.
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
 * The activity is its own click listener for the transport buttons and its own row listener, which
 * is why refreshPlaylistView builds the adapter with this activity passed as both callbacks.
 */
public class Audio307990 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * NavigationHelper has no fields of its own, so a single static instance serves every instance
     * of this screen.
     */
    static private AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * The list the rows show. PlaylistManagerReceiver and onServiceConnected replace it wholesale.
     * After onServiceConnected it can be the very instance the service holds, so selection changes
     * made here then also change the service's list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost. playTrackAt
     * uses it to choose between binding and refreshing the controls.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop unbinds. It keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * Set only by cacheServiceConnection. While it is null, the download, delete and cache-sync
     * paths either skip their work or send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created lazily by showToast and reused, so rapid mode toggles replace one message instead of
     * stacking several.
     */
    private Toast toast = null;
    /**
     * These four flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. All four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * While true, onCreateOptionsMenu keeps the toolbar share item as an always-shown icon. When
     * false, the item is removed from the menu altogether.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set in onCreate. Several methods call getAdapter on it without a null check, so they must
     * not run before onCreate has assigned it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means unset. onCreate fills it from ResourceNames.getAppNameResId, and the share
     * fallbacks pass it to ResourceNames.getAppName.
     */
    int appNameResId = -1;
    /**
     * Used as-is until applyToolbarColors assigns a color from a swatch or theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive mode indicators. applyToolbarColors derives it from primaryColor, or
     * copies primaryColor when no toolbar theme resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The last swatch passed to onToolbarSwatchReady other than -1, applied as the background of
     * the controls.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded once in onCreate. It stays -1 if no display could be obtained.
     */
    private int rotation = -1;
    /**
     * A track index from the launching intent. -1 means none, and it is consumed once playback has
     * been started.
     */
    private int autoPlayTrack = -1;
    /**
     * While true, track 0 is autoplayed once both the service and the playlist are available.
     */
    private boolean autoPlayPending;
    /**
     * Mirrors the text last given to setTrackTitleText. Other code compares it with the no_track
     * string to decide whether the title may be overwritten or cleared, and it is saved under
     * StatusText.
     */
    private String statusText;
    /**
     * True when the list is expandable, so onCreateOptionsMenu keeps the refresh action. It is
     * saved as NeedRefreshAction so a recreated screen keeps the action without asking the manager
     * again.
     */
    private boolean refreshNeeded;
    /**
     * The menu's refresh item, or null before the menu exists or when refreshNeeded removed the
     * item. showRefreshProgress and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-indicator request made while refreshMenuItem was still null.
     * onCreateOptionsMenu honours it, and hideRefreshProgress clears it.
     */
    private boolean progressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the resource arrays contain items that must be expanded by the playlist manager. It
     * decides between loading and building directly in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The play and pause buttons are looked up lazily and kept in opposite visibility by
     * updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onStop nulls this field, and refreshPlaybackUi and resetSeekBar look it up again. A null
     * value is also what ends progressUpdater's repost chain.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each receiver is registered in onStart only while its field is null, then unregistered and
     * nulled in onStop, so there is never more than one registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The handler is created while the activity is constructed on the main thread, so everything
     * posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate, which always runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop. Cancellation stops the run at the next item and suppresses
     * its redraw.
     */
    private CacheSyncTask cacheTask;
    /**
     * Re-read from PodcastPreferences on every onStart, so a preference changed on another screen
     * takes effect when this one returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service connection is lost.
     */
    private CacheController pendingLoader;
    /**
     * A CONTEXT_GROUP_ID_SET_* value waiting on a permission step. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Row index paired with pendingRequestType. Both are set together and cleared together, and -1
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Flipped by each progressBlinker tick, so the elapsed time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it. It
     * is saved as ShowingTrackInfo, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and cleared when the lookup ends, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The lookup that is running, if any. The progress dialog's cancel handler and onDestroy
     * cancel it with interruption.
     */
    MetadataLoadTask currentTask;
    /**
     * The trackInfo strings hold the dialog's text between the lookup and onPrepareDialog. They
     * are saved and restored, so a recreated screen can show the dialog again without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * restored by a post in onPrepareDialog, but only when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Declared volatile so that any thread reading it sees the latest write.
     */
    volatile String lastBadUrl;

    /**
     * The file the manager loads from and saves to. The download-and-play path also gives it to
     * createLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio307990_playlist.json";
    /**
     * Path given to every playlist this screen builds, both in onCreate and in expandPlaylist, so
     * the lists it produces share one path.
     */
    private static final String PLAYLIST_ID = "Audio307990/playlist_791088_712673_307990";
    /**
     * The max age onCreate and onRestart pass to loadPlaylist: one day, which is 86,400,000 ms.
     * onCreate passes 0 instead while track info is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String EVENT_NAME = "Audio";

    /**
     * Sent as the PLAYER_TYPE extra with the START, PLAY and download-and-play intents.
     */
    static final int AUDIO_FORMAT = 0;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * These must equal CONTEXT_GROUP_ID_SET_RINGTONE, CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND and
     * CONTEXT_GROUP_ID_SET_ALARM_SOUND. The group id is what arrives back as the request code.
     */
    private static final int REQUEST_PERMISSION_TO_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_TO_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs. showDialog, onCreateDialog and onPrepareDialog all switch on
     * these values.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids 1 to 3 also serve as permission request codes. setRingtoneWithPermission passes
     * the group id to requestPermissions, and onRequestPermissionsResult switches on the
     * REQUEST_PERMISSION_TO_SET_* values, so the two sets must stay numerically equal.
     */
    static final int CONTEXT_GROUP_ID_SET_RINGTONE = 1;
    static final int CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_GROUP_ID_SET_ALARM_SOUND = 3;
    /**
     * Groups 4 and above are never passed to requestPermissions, so they don't need to match any
     * permission request code.
     */
    static final int CONTEXT_GROUP_ID_SHARE = 4;
    static final int CONTEXT_GROUP_ID_GET_TRACK_INFO = 6;

    /**
     * Ids 11 to 19 are the cache and playback actions that onContextItemSelected decodes together
     * with the row position carried in the item id.
     */
    static final int CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_GROUP_ID_DOWNLOAD = 12;
    static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_GROUP_ID_PLAY = 14;
    static final int CONTEXT_GROUP_ID_RESUME = 15;
    static final int CONTEXT_GROUP_ID_PAUSE = 16;
    static final int CONTEXT_GROUP_ID_STOP = 17;
    static final int CONTEXT_GROUP_ID_RESET_PROGRESS = 18;
    static final int CONTEXT_GROUP_ID_DELETE_CACHE = 19;

    /**
     * Gives "audio_event" for EVENT_NAME "Audio".
     */
    private static String getEventName()
    {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Starts SetRingtoneService for one track. Each failed precondition shows a toast and returns:
     * storage not mounted, no playlist, no item at that index, a live stream, or a ringtone
     * without telephony.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        final String storageState = Environment.getExternalStorageState();
        // Storage is checked before the item, so an unmounted card is reported even for a valid
        // track.
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(this,
                    getString(com.SolsaLix.goodapp.R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An index outside the playlist gives null and the "could not get selected item"
            // toast.
            final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                // A live stream is refused with its own message, before the telephony check and
                // before any service starts.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(com.SolsaLix.goodapp.R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone needs telephony. Notification and alarm sounds are allowed on
                // devices without it.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, com.SolsaLix.goodapp.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item itself, the playlist's folder and the RingtoneManager
                // type, so it can work without this activity staying alive.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            }
            else
            {
                Toast.makeText(this, com.SolsaLix.goodapp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, com.SolsaLix.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false without touching the file system when there is no cache service or the string
     * is null or empty.
     */
    private boolean cachedFileExists(String url)
    {
        // The string goes through getCachedPath before the existence check. CacheSyncTask calls
        // this from doInBackground, so the disk checks there run on the task's background thread.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachedPath(url)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the audio service's
     * playback state, then returns whether anything changed. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute. doInBackground reaches the playlist and both services
         * only through owner, so a null owner throws at its first access.
         */
        Audio307990 owner;

        @Override
        protected Boolean doInBackground(Void... ignore)
        {
            // Set by any change to a cache record, so onPostExecute redraws the rows only when
            // something actually changed.
            boolean changed = false;

            // With no playlist or no cache service the run does nothing and returns false, so no
            // redraw follows.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Connectivity is sampled once per run, not once per item.
                final boolean wifi = ConnectivityChecker.isWifiConnected();
                final boolean online = ConnectivityChecker.isAvailable();
                // The two loops differ only in playback syncing. Without a bound audio service,
                // just the downloaded flags and the DOWNLOADED status are reconciled.
                if (owner.audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the playingThis checks below keep any row from counting as current.
                    final boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once before the loop, so every index visited is below the
                    // size the list had when the loop began.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked on every item so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;

                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded have their
                            // records reconciled. The current-item update further down runs for
                            // every item.
                            if (owner.audioCacheService.isDownloaded(url))
                            {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A record flagged as downloaded keeps the flag only while on
                                    // wifi with the file present. Otherwise the flag is dropped.
                                    if (!(wifi && owner.cachedFileExists(cacheItem.path)))
                                    {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (wifi && owner.cachedFileExists(cacheItem.path))
                                    {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are re-enqueued only while online, and only for
                                // remote items that aren't live streams.
                                if (online && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // A queued entry for a local item or a live stream is left
                                    // queued and is not enqueued again.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThis || !isCurrentItem))
                                {
                                    // This is reached for a PLAYING or STREAMING record whose row
                                    // isn't the current item of the list being played. For
                                    // example, a row still marked PLAYING after the service moved
                                    // to the next track becomes STOPPED, so only one row shows as
                                    // playing.
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (playingThis && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    owner.audioCacheService.setItemStatus(url,
                                            owner.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, queued downloads and playback states are left as
                    // they are. Only the downloaded flag and the DOWNLOADED status are reconciled.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (owner.audioCacheService.isDownloaded(url))
                            {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(wifi && owner.cachedFileExists(cacheItem.path)))
                                    {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (wifi && owner.cachedFileExists(cacheItem.path))
                                    {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Also false when the run was cancelled before it changed anything. Changes already
            // made stay in the cache service even after a cancel.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The list is redrawn only for a run that changed something and wasn't cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation has nothing to undo. Record changes made before the cancel stay, and only
         * the redraw is skipped.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Reflects the audio service's broadcasts in the playback controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.SolsaLix.goodapp.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.SolsaLix.goodapp.extra.STATE");

                // State.valueOf throws if the extra is missing or isn't a State name, so senders
                // always have to include it.
                final AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state)
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, and the bar and elapsed time go back to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and elapsed time but keeps the bar's max and the
                    // total time until the next refresh.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideProgressBlink();
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text, which then stays.
                        if (statusText != null && !statusText.equals(getString(com.SolsaLix.goodapp.R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position and, because the service is
                    // playing, starts progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        break;
                    // Pausing starts the blinking elapsed time. Preparing, Stopped and Playing all
                    // end the blink through hideProgressBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, whichever state arrived, so row
                // contents follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.SolsaLix.goodapp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as getDuration, which refreshPlaybackUi
                    // uses as the bar's max.
                    final int seekPosition = intent.getIntExtra("com.SolsaLix.goodapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.SolsaLix.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.SolsaLix.goodapp.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" placeholder. While the service is stopped, any
                // other text is blanked instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(com.SolsaLix.goodapp.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        (statusText != null && !statusText.equals(getString(com.SolsaLix.goodapp.R.string.no_track))))
                {
                    // For example, the text "Song" arriving while the service is stopped and the
                    // title shows an error message becomes "". If the title shows the no_track
                    // string instead, "Song" is displayed.
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.SolsaLix.goodapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.SolsaLix.goodapp.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast without a message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.SolsaLix.goodapp.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The message stays in the title until a later now-playing broadcast, a
                    // Preparing state or a refresh replaces it.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService's two result actions on the local broadcast manager. onStart
     * registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.SolsaLix.goodapp.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs playlists that Audio307990_PlaylistManager has loaded or expanded as this screen's
     * list. Each one is handed to the service when the service was playing the list it replaces or
     * held none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the field is replaced below, so it compares the
                // service's list with the playlist being superseded. A service that holds no list
                // counts as playing this one.
                final boolean playingThis = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field, which is why the field is reached through
                // Audio307990.this below.
                final Playlist playlist = Audio307990_PlaylistManager.getCurrentPlaylist();
                // A broadcast that arrives while the manager holds no playlist leaves the screen,
                // the service and the saved file as they are.
                if (playlist != null)
                {
                    Audio307990.this.playlist = playlist;

                    Audio307990.this.playlist.repeatMode = repeatMode;
                    Audio307990.this.playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new list first, so
                    // refreshPlaylistView binds rows whose selection already matches what is
                    // playing.
                    mergeServicePlaylist(Audio307990.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Only the loaded case saves here. The expanded case doesn't need to, because
                    // expandPlaylist already asks the manager to save through
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The new list is handed over, and the start position reset to 0, only when
                    // the service was playing the replaced list or had none. A service on an
                    // unrelated list keeps it.
                    if (playingThis)
                    {
                        audioService.setPlaylist(Audio307990.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are rebuilt for the new list. When the service is paused on it,
                    // the elapsed time starts blinking again, as after a fresh bind.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            startProgressBlink();
                        }
                    }
                }
            }
            else if ("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager couldn't provide a saved list, the list is expanded from the
                // resource arrays instead. expandPlaylist also turns on the refresh indicator.
                expandPlaylist();
            }
            else if ("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that no save is requested here and the
                // playback controls aren't rebuilt.
                final boolean playingThis = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio307990_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio307990.this.playlist = playlist;

                    Audio307990.this.playlist.repeatMode = repeatMode;
                    Audio307990.this.playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(Audio307990.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playingThis)
                    {
                        audioService.setPlaylist(Audio307990.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // This runs even when no playlist came back, so the refresh indicator never stays
                // on after an expand finishes.
                hideRefreshProgress();
            }
            else if ("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A status extra that isn't a PlaylistStatus name makes valueOf throw. An ERROR
                // broadcast without the extra is ignored.
                final String status = intent.getStringExtra("com.SolsaLix.goodapp.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        // Only an expansion error stops the refresh indicator. Loading and saving
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Returns true when no TelephonyManager can be obtained. Only a phone type of PHONE_TYPE_NONE
     * counts as having no telephony.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is what devices without a voice radio report, such as wifi-only tablets.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23, writing system settings needs the user's grant on a settings screen. Earlier
     * versions have no runtime check here, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.SolsaLix.goodapp.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.SolsaLix.goodapp.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.SolsaLix.goodapp.R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Asks the user, in a confirm dialog, to open the system write-settings screen. The action and
     * row are remembered, so onActivityResult can carry on with setRingtoneWithPermission once the
     * grant is given.
     */
    private void requestWriteSettingsPermission(int action, int position)
    {
        // These are kept until onActivityResult. Every answer other than opening the settings
        // screen clears them.
        pendingRequestType = action;
        pendingTrackIndex = position;
        showConfirmDialog(getString(com.SolsaLix.goodapp.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        // Only the positive button keeps the pending request alive. The negative
                        // button and any other value drop it.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI has to be this app's own so that the
                                // settings screen opens on its entry.
                                intent.setData(Uri.parse("package:com.SolsaLix.goodapp"));
                                // onActivityResult ignores resultCode and checks canWriteSettings
                                // again, so the outcome depends only on whether the grant actually
                                // exists.
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing with back or an outside touch drops the request, just as the
                        // negative button does.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing selected.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens. A service without a list of its own is
        // given the new one directly, skipping the matching below.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.sync();
                // Callers assign the field before calling, so this normally compares against
                // newPlaylist itself. Only when the service's list differs does the current track
                // need to be carried across.
                if (!serviceList.matches(playlist))
                {
                    // A service playing an unrelated list is left alone. Returning here also skips
                    // the setPlaylist call below.
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is used only while it still points at the item actually
                    // playing. Otherwise the item is looked up in the new list, first by identity
                    // and then by URL as a looser match.
                    int index = serviceList.getCurrentIndex();
                    // For example, if the service's index is 4 but the item at 4 is not the item
                    // playing, the playing item is looked up in the new list. If it is found at 2,
                    // then 2 becomes the new list's selection.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new list's own
                    // selection as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is copied even when the lists are equal, so the rows show the
                // service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // The start position is zeroed whenever a list is handed over here, as it is at every
            // other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when there is no service or no playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Only asks whether the lists match, not whether anything is playing, so it is also true
        // while the service is stopped or paused on this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null value never counts as new.
     */
    private boolean isNewMetadataUrl(String url)
    {
        // For example, with lastBadUrl "a", the url "b" is new and "a" is not. While lastBadUrl is
        // null, every non-null url counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Rebuilds the playback controls from the service. seekBar is looked up again every time
     * because onStop nulls it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(com.SolsaLix.goodapp.R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or while the service plays another list, every control is reset to
            // its placeholder.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.SolsaLix.goodapp.R.string.no_track));
                hideProgressBlink();
                // The rows are redrawn too, so a list the service no longer plays stops showing
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Without a track, the bar is enabled but held at 0, and both time labels keep
                // their last text.
                if (audioService.hasTrack())
                {
                    final int duration = audioService.getDuration();
                    // The max is set before any progress because SeekBar clamps progress to its
                    // current max. A position beyond an older, shorter max would otherwise be cut
                    // short.
                    seekBar.setMax(duration);

                    // The service's title replaces the displayed one only when the view isn't
                    // cached, nothing is recorded, or the no_track text is showing. An error
                    // message already in the title therefore survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.SolsaLix.goodapp.R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown and is shown as 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    // An unknown duration of -1 is shown as 0:00, matching the handling of the
                    // position above.
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every 1000 ms for as long as isPlaying
                        // stays true.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh, so only one is ever attached, and it
                // always reads the latest audioService.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. setProgress calls driven by service updates arrive
                        // with fromUser false and must not be echoed back to the service as seeks.
                        if (fromUser && audioService != null)
                        {
                            // When the service is playing another list, a drag only moves the time
                            // label.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The buttons follow isPlaying. updatePlayPauseButtons also requires this list to
                // be the service's list before it shows pause.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handles the transport buttons and both mode indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int vid = view.getId();
            if (vid == com.SolsaLix.goodapp.R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service before starting it, so the play
                    // action always applies to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to track 0 when there is no playlist.
                    intent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", AUDIO_FORMAT);
                    startService(intent);

                    final String event = getEventName();
                    final String title = getActivityTitleForAnalytics();
                }
            }
            else if (vid == com.SolsaLix.goodapp.R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent whatever list the service is playing, unlike prev
                    // and next, which first check that it is this one.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (vid == com.SolsaLix.goodapp.R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (vid == com.SolsaLix.goodapp.R.id.prev)
            {
                // Prev and next go through the service only while it plays this list. Otherwise
                // just the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.SolsaLix.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vid == com.SolsaLix.goodapp.R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // The local selection moves without the service, and the rows are redrawn
                        // to show it.
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.SolsaLix.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vid == com.SolsaLix.goodapp.R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE: Playlist.ShuffleMode.SEQUENTIAL;
                // The toast names the new state. For example, switching from SHUFFLE to SEQUENTIAL
                // shows the shuffle-off message.
                final String msg = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        getString(com.SolsaLix.goodapp.R.string.audio_shuffle_is_off) :
                        getString(com.SolsaLix.goodapp.R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, msg);
            }
            else if (vid == com.SolsaLix.goodapp.R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.SolsaLix.goodapp.R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.SolsaLix.goodapp.R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.SolsaLix.goodapp.R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * statusText records the text even when the view can't be found, because other code compares
     * it with the "no track" string.
     */
    private void setTrackTitleText(String text)
    {
        this.statusText = text;
        if (trackTitleView == null)
        {
            // Looked up only when not cached. onStop and playTrackAt clear the cache, so the next
            // call finds the view again.
            trackTitleView = (TextView) findViewById(com.SolsaLix.goodapp.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is cached after the first successful lookup. A failed lookup leaves it null, so
        // it is retried on the next call.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(com.SolsaLix.goodapp.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Same lazy lookup as the elapsed time. The total time view is never cleared, so it is
        // found at most once per instance.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(com.SolsaLix.goodapp.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when play is requested and this list is the service's list. The
     * two buttons always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        // For example, play true while the service is playing another list becomes false, so play
        // shows and pause hides.
        play = play && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.play);
        }
        if (playButton != null)
        {
            if (play)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (play)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike refreshPlaybackUi, this reuses the cached bar and leaves its max, its enabled state
     * and the total time untouched.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(com.SolsaLix.goodapp.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startProgressBlink()
    {
        // progressBlinker runs the blink Runnable defined below, and hideProgressBlink stops it.
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up. The time is made visible again because a
     * blink tick may have left it INVISIBLE.
     */
    private void hideProgressBlink()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes are read from preferences, so the indicators show the stored choice. It runs
     * after a new playlist is installed and after the service connects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The selection moves even when there is no service. Playback starts only when the adapter
     * returns an item for the position and a service is present.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The position is passed through as it is. onTrackClick filters out negatives, and the
            // other callers pass autoPlayTrack, 0 or a context-menu row.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, which after onServiceConnected may hold the
        // service's playlist instance rather than the one first built here.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoplay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service is told which track by index, so the index has to refer to the list
                // just handed over with setPlaylist.
                intent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulled so that the next title update looks the view up again.
                trackTitleView = null;
                // When the service isn't bound yet, it is bound with the same play intent.
                // onServiceConnected then refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE if needed, showing the rationale dialog first when the
     * platform asks for one. With the permission already granted, it starts the service at once.
     */
    private void setRingtoneWithPermission(int action, int position)
    {
        // Stored first, so the rationale dialog's positive button and onRequestPermissionsResult
        // can both find the request.
        pendingRequestType = action;
        pendingTrackIndex = position;
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(com.SolsaLix.goodapp.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface d, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group id, 1 to 3, which
                                        // onRequestPermissionsResult switches on and maps back to
                                        // a RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio307990.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale, the request goes out at once with the group id as request
                // code. The pending values stay set for the result.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else
        {
            // Group ids map to RingtoneManager types, the only types getTypeLabel accepts.
            switch (action)
            {
                case CONTEXT_GROUP_ID_SET_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ID_SET_ALARM_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Pending values are cleared only on this path. When permission still has to be
            // requested, they are kept for onRequestPermissionsResult or the rationale dialog.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file. Unlike getPreferences, which
     * is per activity class, a named file is visible to any code that opens the same name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.SolsaLix.goodapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Read from preferences on every call rather than cached, so a change made through
     * setRepeatMode is seen at once.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name isn't a RepeatMode. An absent key defaults to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Like getRepeatMode, it is read fresh on each call. With no stored value, the default is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The shuffle mode is stored under the key "PLAYLIST_MODE". Renaming the key loses the
            // saved choice.
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is currently set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    // SEQUENTIAL resets the drawable and tints it with the muted secondaryColor,
                    // undoing the primaryColor tint that SHUFFLE applied.
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.SolsaLix.goodapp.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.SolsaLix.goodapp.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, then the indicator and
     * preferences. The toast is shown last.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only choosing SHUFFLE reorders the list. Switching back to SEQUENTIAL only
                // changes the mode, and no reordering call is made here.
                playlist.shuffle();
            }
        }

        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when its order differs.
                // When activity and service share one order, a second shuffle would reorder it
                // again.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a later getShuffleMode sees the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0 )
        {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK has its own drawable. ALL_TRACKS and OFF share the repeat drawable and differ only
     * in tint: primaryColor when on, secondaryColor when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.SolsaLix.goodapp.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.SolsaLix.goodapp.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.SolsaLix.goodapp.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.SolsaLix.goodapp.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.SolsaLix.goodapp.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            // The service is told through setRepeatMode, while this list's field is set directly.
            // Preferences are written last, so getRepeatMode returns the new mode from then on.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0 )
        {
            showToast(msg);
        }
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView, along with the player state and
     * current track.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, the list is restored to the top.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            // getPreferences is private to this activity class, unlike the named file that
            // getPrefs opens.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // playerState and currentTrack are written only while a playlist exists.
                        // listIndex is written in every case.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.SolsaLix.goodapp.R.string.Audio307990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for items this screen doesn't claim, so they reach the superclass at the
        // end.
        boolean handled = false;

        final int vid = item.getItemId();

        if (vid == com.SolsaLix.goodapp.R.id.repeat_mode_all)
        {
            // The repeat items act only when a playlist exists. Without one they fall through to
            // the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (vid == com.SolsaLix.goodapp.R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (vid == com.SolsaLix.goodapp.R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (vid == com.SolsaLix.goodapp.R.id.shuffle_mode_on)
        {
            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
            // them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (vid == com.SolsaLix.goodapp.R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (vid == com.SolsaLix.goodapp.R.id.share)
        {
            // The share text comes from the service's title and URL, or failing that from the
            // playlist's current item.
            String text = "";

            // For example, with the title "Song" and a shareable current item, the text is the
            // listening_to line for "Song", followed by a space and the item's URL.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(com.SolsaLix.goodapp.R.string.no_track)))
                {
                    text = getString(com.SolsaLix.goodapp.R.string.listening_to, title);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the list's selected item is formatted by
                // buildTrackTitle instead, including any artist, album and year.
                text = buildTrackTitle(playlist.getCurrentItem());
            }

            // Falls back to the app name when neither source gave any text.
            if (text.length() == 0)
            {
                text = getString(com.SolsaLix.goodapp.R.string.listening_to, ResourceNames.getAppName(Audio307990.this, appNameResId));
            }

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        }
        else if (vid == com.SolsaLix.goodapp.R.id.refresh)
        {
            // The scroll position is saved first so that refreshPlaylistView can restore it after
            // the expand.
            savePlaylistPosition();
            expandPlaylist();

            final String event = getEventName();
            final String title = getActivityTitleForAnalytics();

            handled = true;
        }
        else if (vid == com.SolsaLix.goodapp.R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (vid == com.SolsaLix.goodapp.R.id.goto_current_track)
        {
            // isPlayingCurrentPlaylist has already checked audioService for null before hasTrack
            // is called. The scroll uses this list's selection, which matches the service's list.
            if (isPlayingCurrentPlaylist() && audioService.hasTrack())
            {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else
            {
                Toast.makeText(this, com.SolsaLix.goodapp.R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad goes into contentAdLayout, the same view onCreate loads its first ad into.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(
                com.SolsaLix.goodapp.R.id.contentAdLayout));
    }

    /**
     * Set during a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Collapsing the action view ends the indicator that showRefreshProgress shows by expanding
     * it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // This is cleared so a later onCreateOptionsMenu doesn't start the indicator again.
        progressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * If the menu item doesn't exist yet, the request is remembered in progressWhenReady.
     * onCreateOptionsMenu then starts the indicator once the item has been created.
     */
    protected void showRefreshProgress()
    {
        boolean wait = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }

        // Set on both paths, so a satisfied request also clears any earlier deferred one.
        progressWhenReady =  wait;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused so that quick repeated toggles replace the message instead of
            // queuing several toasts.
            if (toast == null)
            {
                // The empty text is a placeholder. setText gives the real message just before each
                // show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the primary color comes from the toolbar theme. The secondary color
     * is blended from that theme when there is one, otherwise it equals the primary.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            final int theme = ThemeUtils.resolveResourceId(Audio307990.this, com.SolsaLix.goodapp.R.attr.toolbar_theme);
            // A theme id of 0 means none resolved, so primaryColor keeps its previous value.
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio307990.this, theme));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        final int style = ThemeUtils.resolveResourceId(Audio307990.this, com.SolsaLix.goodapp.R.attr.toolbar_theme);
        if (style != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(Audio307990.this, style), primaryColor);
        }

        // The transport buttons and the texts use primaryColor. The mode indicators get
        // secondaryColor here, until updateShuffleIndicator or updateRepeatIndicator retints them
        // for an active mode.
        ImageView button = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.play);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.pause);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(com.SolsaLix.goodapp.R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(com.SolsaLix.goodapp.R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.prev);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.next);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(com.SolsaLix.goodapp.R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(com.SolsaLix.goodapp.R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Connection for the playback service. onStart binds it with a START intent, and playTrackAt
     * binds it with a PLAY intent when it isn't bound yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast requires the service's onBind to return a ServiceBinder. Any other binder
            // throws ClassCastException here.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed right away, before the lists are reconciled below. The
            // paused blink is started if the service is paused on this list.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    startProgressBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this playlist without starting
                // playback.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // When the service already holds a matching list, the activity adopts the
                    // service's instance, so selection and state changes are shared. The adapter
                    // is pointed at that instance too.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A specific track from the launching intent takes precedence over autoplaying
                // track 0. Both flags are consumed here, so refreshPlaylistView won't start them a
                // second time.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // As in refreshPlaylistView, autoplay never interrupts anything. It starts
                    // only when the service is stopped, or when it is paused on a different list.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn last, after any autoplay has started, so they show the
            // stored modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection to the service is lost, not on unbindService.
            // onStop clears the flag itself after unbinding.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it sets audioCacheService and points the
     * service at its shared records file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared file is selected before the activity-specific file is handed to
            // mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio307990_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The loader reference is dropped together with the lost connection.
            pendingLoader = null;
        }
    };

    /**
     * Builds a "listening to" line. For example, title "Intro", artist "Band" and album "Live"
     * give "Intro (Band, Live)". An item without a title uses its URL, and a null item gives the
     * line with an empty title.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String track = "";

            if (item.title != null && item.title.length() > 0)
            {
                track = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only the parts present appear, joined with ", ". For example, the year "1999"
                // alone gives "Intro (1999)", and album "Live" with year "1999" gives "Intro
                // (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    track += " (";
                    if (hasArtist)
                    {
                        track += artist;
                        if (hasAlbum)
                        {
                            track += ", " + album;
                        }
                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        track += album;
                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        track += year;
                    }
                    track += ")";
                }

                // The URL is appended only when shouldShareUrl allows it, and only on this path
                // for items with a title. An item without a title shows its URL instead.
                if (item.shouldShareUrl())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                track = item.uri;
            }
            title = track;
        }

        return getString(com.SolsaLix.goodapp.R.string.listening_to, title);
    }

    // Toggles the elapsed time display while playback is paused.
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that arrive before the time view has been looked up do nothing and leave
            // blinkVisible unchanged.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible flips on every tick, so the time alternates between shown and
                // hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This runs on the main thread through seekBar.postDelayed. It stops rescheduling once the
     * service stops playing or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service the chain ends silently. A later refreshPlaybackUi posts a new
            // run.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // SeekBar clamps a progress of -1 to 0.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        final String event = getEventName();
        final String title = getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Stays false here and is passed to the base method, which returns true, so the menu is
        // always shown.
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.SolsaLix.goodapp.R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the item stays visible as an action; otherwise it is removed.
        if (shareMenuVisible)
        {
            final MenuItem item = menu.findItem(com.SolsaLix.goodapp.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.SolsaLix.goodapp.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.SolsaLix.goodapp.R.id.share);
        }

        // The refresh item exists only when refreshNeeded. A progress request that arrived before
        // the menu existed is started now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(com.SolsaLix.goodapp.R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.SolsaLix.goodapp.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Rows that the playlist rejects as indexes get no entries at all, so no action can arrive
        // for them.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The track info entry is offered only for rows that hold an item. Rows without
                // one still get the ringtone and share entries.
                menu.setHeaderTitle(item.title);
                // The menu item id carries the row position and the group id carries the action.
                // onContextItemSelected decodes both, so every entry added here has to follow the
                // same scheme.
                menu.add(CONTEXT_GROUP_ID_GET_TRACK_INFO, position, 0, com.SolsaLix.goodapp.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.SolsaLix.goodapp.R.string.audio_context_menu_title);
            }

            // Only add the ringtone item if there is telephony capability.

            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(CONTEXT_GROUP_ID_SET_RINGTONE, position, 0, com.SolsaLix.goodapp.R.string.audio_context_menu_ringtone);
                }
            }

            // Notification and alarm entries don't depend on telephony, matching
            // startSetRingtoneService, which checks telephony only for the ringtone type.
            if (notificationEnabled)
            {
                menu.add(CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, com.SolsaLix.goodapp.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_GROUP_ID_SET_ALARM_SOUND, position, 0, com.SolsaLix.goodapp.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_GROUP_ID_SHARE, position, 0, com.SolsaLix.goodapp.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position chosen in onCreateTrackContextMenu, not a resource id.
        final int index = item.getItemId();
        // The item id is compared with -1 before the group id is decoded. An item with id -1 goes
        // straight to the superclass.
        if (index != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                case CONTEXT_GROUP_ID_GET_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        // onCreateTrackContextMenu offered the entry only for an index that passed
                        // isValidIndex, so the same index is used here without checking again.
                        final AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null)
                        {
                            pendingItem = infoItem;
                            // showDialog leads to onPrepareDialog, which starts the lookup for
                            // pendingItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case CONTEXT_GROUP_ID_SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant comes first, then the storage permission in
                        // setRingtoneWithPermission.
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                            setRingtoneWithPermission(CONTEXT_GROUP_ID_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ID_SET_RINGTONE, index);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                            setRingtoneWithPermission(CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_ID_SET_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                            setRingtoneWithPermission(CONTEXT_GROUP_ID_SET_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ID_SET_ALARM_SOUND, index);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_ID_SHARE:
                    if (shareEnabled)
                    {
                        // Stays null when no playlist or no item is found. A toast is shown
                        // instead, and no chooser is opened.
                        Intent intent = null;

                        if (playlist != null)
                        {
                            final AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null)
                            {
                                String text = buildTrackTitle(shareItem);

                                if (text.length() == 0)
                                {
                                    text = getString(com.SolsaLix.goodapp.R.string.listening_to, ResourceNames.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, com.SolsaLix.goodapp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, com.SolsaLix.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        final AudioItem playItem = playlist.getItem(index);
                        // Download-and-play applies only to remote items that aren't live streams.
                        // Any other item is ignored, and the selection still returns true.
                        if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(). With flags 0, PendingIntent.getService hands
                            // back an existing PendingIntent, old extras included, whenever the
                            // request code and intent match.
                            final int requestCode = NotificationIds.next();
                            final Playlist currentPlaylist = playlist;
                            String title = playItem.title;

                            // The play intent targets AudioService directly. It carries the row
                            // index, the list id, the manager's action prefix and, when present,
                            // the title.
                            Intent playIntent = new Intent("com.SolsaLix.goodapp.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.SolsaLix.goodapp.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", AUDIO_FORMAT);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_ID", currentPlaylist
                                        .id);
                            }
                            playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio307990_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.SolsaLix.goodapp.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio307990_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILENAME);
                            // The load PendingIntent gets a second fresh request code, so it can't
                            // replace the play PendingIntent created below.
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    NotificationIds.next(), loadIntent, 0);
                            playIntent.putExtra("com.SolsaLix.goodapp.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            // A null PendingIntent ends the action with an error toast before any
                            // download is requested.
                            if (playPendingIntent == null)
                            {
                                Toast.makeText(this,
                                        com.SolsaLix.goodapp.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the same
                            // download is requested by intent, with autoplay on and the play
                            // PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(playItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else
                            {
                                final Intent cacheDownloadIntent = new Intent(
                                        "com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI",
                                        playItem.uri);
                                cacheDownloadIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheDownloadIntent);
                            }

                            final String event = getEventName();
                            final String analyticsTitle = getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case CONTEXT_GROUP_ID_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        final AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null &&
                                downloadItem.isRemote() &&
                                !downloadItem.type.isLiveStream())
                        {
                            // As with download-and-play, the bound service is preferred. The
                            // intent path sets AUTOPLAY to false.
                            if (audioCacheService != null)
                            {
                                // The bound service only enqueues. The DOWNLOAD intent below is
                                // sent only when no cache service is bound.
                                audioCacheService.enqueueDownload(downloadItem.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    return true;
                }
                case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service. Without one, the selection is
                    // consumed and nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    return true;
                }
                // Play and resume both go through playTrackAt, which sends a PLAY intent with this
                // row's index.
                case CONTEXT_GROUP_ID_PLAY:
                case CONTEXT_GROUP_ID_RESUME:
                {
                    playTrackAt(index);
                    final String event = getEventName();
                    final String title = getActivityTitleForAnalytics();
                    return true;
                }
                case CONTEXT_GROUP_ID_PAUSE:
                {
                    // The pause intent carries no index, so the service pauses whatever it is
                    // playing. The index only checks that the row is the current track in the
                    // list the service holds.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case CONTEXT_GROUP_ID_STOP:
                {
                    // As with pause, the stop intent acts on the service's current track, not on
                    // the chosen row.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case CONTEXT_GROUP_ID_RESET_PROGRESS:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean progressReset = false;
                        // When this list is playing, the service also seeks to 0. The stored
                        // progress is reset whenever the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            progressReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            progressReset = true;
                        }

                        // The rows are redrawn only when some progress was actually reset, so a
                        // selection that changed nothing causes no redraw.
                        if (progressReset)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_GROUP_ID_DELETE_CACHE:
                {
                    if (playlist != null)
                    {
                        final AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null)
                        {
                            // As with downloads, a bound service is called directly, and the
                            // DELETE intent is only the fallback.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(cacheItem.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.SolsaLix.goodapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    return true;
                }
                default:
                    // Group ids with no case here go to the superclass, as do items whose id is
                    // -1.
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The controls stub is inflated before any control is looked up, since the buttons live inside
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate sets the content view and configures the action bar, so findViewById
        // works from here on.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers every receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.SolsaLix.goodapp.R.string.Audio307990_activity_title);
        final ViewStub stub = (ViewStub) findViewById(com.SolsaLix.goodapp.R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(com.SolsaLix.goodapp.R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
            {
                // When inflation gives no view, the stub is hidden, and every later lookup of a
                // control returns null, which the null checks below allow for.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.play);
        }
        if (playButton != null)
        {
            // This activity's onClick handles all six controls, telling them apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.SolsaLix.goodapp.R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.SolsaLix.goodapp.R.id.recycler);
        // Tells RecyclerView that changes to the adapter's content don't change the view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1, so this lookup runs once for each new instance.
        if (appNameResId == -1)
        {
            appNameResId = ResourceNames.getAppNameResId(Audio307990.this);
        }

        boolean showTrackInfo = false;
        boolean fromNotification = false;

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // LastBad7Html is the key onSaveInstanceState writes lastBadUrl under. Both sides must
            // use the same name.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // A lookup that was still running counts as showing track info, so the load uses
                // max age 0.
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects and may replace
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // These three flags restore the refresh action state and the expandable marker without
            // asking the manager again.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is armed only on a fresh launch that didn't come from the
        // notification. A restore or a notification tap keeps whatever is already playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. Its result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Audio307990_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.hasExpandableItems(this, com.SolsaLix.goodapp.R.array.Audio307990_track_types, com.SolsaLix.goodapp.R.array.Audio307990_track_files);
            // Expandable lists go through the manager's saved file. Other lists are built from the
            // resource arrays right here.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // When the track info dialog is being restored, the load asks for a max age of 0
                // instead of one day.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // no manager broadcast is involved.
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = PLAYLIST_ID;
                final Playlist.Builder resourceBuilder = playlistBuilder.addTracks(this, com.SolsaLix.goodapp.R.array.Audio307990_track_files, com.SolsaLix.goodapp.R.array.Audio307990_track_titles,
                        com.SolsaLix.goodapp.R.array.Audio307990_track_descriptions, com.SolsaLix.goodapp.R.array.Audio307990_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // Creates the adapter now. With no service bound yet, autoplay is skipped here,
                // and onServiceConnected then runs it.
                refreshPlaylistView();

            }
        }
        else
        {
            // After a restore the saved flags are kept. Only a fresh launch recomputes them from
            // the arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.hasExpandableItems(this, com.SolsaLix.goodapp.R.array.Audio307990_track_types, com.SolsaLix.goodapp.R.array.Audio307990_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already under way shows the refresh indicator, or defers it until the
            // menu has been created.
            if (Audio307990_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(
                com.SolsaLix.goodapp.R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation is recorded once, at creation.
            rotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // These are the class names NavigationHelper tries to load when it decides whether Up is
        // shown.
        return getResources().getStringArray(com.SolsaLix.goodapp.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    protected void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307990.PlaylistManager.action.LOAD", null, this,
                Audio307990_PlaylistManager.class);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to
     * PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    protected void expandPlaylist()
    {
        final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307990.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307990_PlaylistManager.class);

        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = PLAYLIST_ID;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // A blank playlist carrying the current modes is handed to the manager before the service
        // starts.
        Audio307990_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILES_RES_ID", com.SolsaLix.goodapp.R.array.Audio307990_track_files);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TITLES_RES_ID", com.SolsaLix.goodapp.R.array.Audio307990_track_titles);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.SolsaLix.goodapp.R.array.Audio307990_track_descriptions);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.SolsaLix.goodapp.R.array.Audio307990_track_types);

        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The indicator stays on until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop
        // hides it.
        showRefreshProgress();
    }

    /**
     * The manager receives only the file name. The playlist itself is passed through
     * setCurrentPlaylist, which has to happen before the service starts.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307990.PlaylistManager.action.SAVE", null, this,
                Audio307990_PlaylistManager.class);
        intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio307990_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It also restores the saved
     * scroll position and runs any pending autoplay once a service is connected.
     */
    protected void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as context and as both row
        // listeners. Later calls only swap its playlist.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        com.SolsaLix.goodapp.R.layout.audio_list_row_audio307990));
        }
        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the row that savePlaylistPosition stored, defaulting to the top.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a list and a service. When either is missing, both flags stay set,
        // so onServiceConnected can act on them later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay never interrupts anything. It starts only when the service is stopped,
                // or when it is paused on a different list.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even when the service was busy and nothing
                // started. For example, a service playing another list keeps playing, and the
                // request is dropped.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // With no pending autoplay there is nothing to clear, so the method ends here.
                    return;
                }
                final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged.
     */
    @Override
    public void onToolbarSwatchReady(int toolbarSwatch, int textColor)
    {
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;
            final LinearLayout controls = (LinearLayout) findViewById(com.SolsaLix.goodapp.R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Colours are reapplied even when the swatch is -1, because textColor may still bring a
        // new primary colour.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request is handled here, and every result is also passed to the
        // superclass.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set. On success the flow continues to the
                // storage-permission step, which clears them when it finishes.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any running lookup and drops the service reference. The service connection itself
        // was already undone in onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Scroll position and player state are saved every time the activity is paused.
        super.onPause();
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the context group id that setRingtoneWithPermission passed to
        // requestPermissions.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_TO_SET_RINGTONE:
                // An empty grantResults counts as a denial, as does any result other than
                // PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingTrackIndex still holds the row stored by setRingtoneWithPermission.
                    // It is cleared only after this switch.
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including a denial and an unrelated
        // request code.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * EXPANDED re-expands the list. SAVED reloads it with a one-day max age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // The ad is refreshed only for expandable lists.
            AdHelper.refresh();
            // The manager's last status for this list decides whether the list is expanded again
            // or reloaded.
            final PlaylistStatus status = Audio307990_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * result is compared by reference with PlaylistResult.empty(), so a caller without data has to
     * pass that object itself. For example, a title "Track" with name "Station" gives "Track", a
     * blank line, then "Station".
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult result)
    {
        if (result != null && result != PlaylistResult.empty())
        {
            // line.separator is the platform's newline, "\n" on Android.
            final String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A status of 0 counts as offline, and any other value as online. Each listener and
            // bitrate line follows on a line of its own.
            trackInfoShoutcast = getString(result.status != 0 ?
                            com.SolsaLix.goodapp.R.string.metadata_status_online :
                            com.SolsaLix.goodapp.R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(com.SolsaLix.goodapp.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            lineSeparator +
                            getString(com.SolsaLix.goodapp.R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(com.SolsaLix.goodapp.R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(com.SolsaLix.goodapp.R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Live items never carry artist, album or year here, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The callbacks that call this may run off the main thread, so all dialog and field work is
     * posted to handler.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result)
    {
        // Cleared at once, on the calling thread, so onDestroy and the cancel handler no longer
        // see a running lookup.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog, so the next lookup creates it
                    // again along with its cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Ends the lookup whose result Audio307990_TrackTagsListener or _ShowItemInfo is about to show.
     */
    void resetTrackInfo()
    {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog's views are filled from the trackInfo fields by onPrepareDialog, which
     * the showDialog(DIALOG_TRACK_INFO) after each call runs, so nothing is left to do here.
     */
    void updateTrackInfoViews()
    {
    }

    /**
     * The track info dialog opens at its top.
     */
    void clearTrackInfoState()
    {
        trackInfoScrollY = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A running lookup's item is saved, so onCreate can treat the restore as showing track
        // info and load with max age 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // onCreate reads these keys back under the same names.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read before binding, on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that onStart doesn't bind a second time while an earlier bind
        // is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it isn't running. The START action and the
            // player type go with the bind.
            final Intent intent = new Intent("com.SolsaLix.goodapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SolsaLix.goodapp.extra.PLAYER_TYPE", AUDIO_FORMAT);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with the local broadcast manager, so only broadcasts sent
        // within this app reach them.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.broadcast.STATE_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolsaLix.goodapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolsaLix.goodapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolsaLix.goodapp.Audio307990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are filled from whatever is known now. onServiceConnected refreshes them
        // again once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager isn't already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio307990_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling makes CacheSyncTask stop at its next item and skip its redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding covers a bind that hasn't connected yet, so even a pending bind is undone
        // here.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again lazily. Nulling seekBar also ends progressUpdater's
        // chain at its next run.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator is collapsed and progressWhenReady cleared, so the next menu
        // creation doesn't restart it.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // onCreate's lookups expect this layout to hold the music_controls stub, the recycler and
        // contentAdLayout.
        setContentView(com.SolsaLix.goodapp.R.layout.audio_main);
    }

    /**
     * These are managed dialogs: each one is created once and then refilled in onPrepareDialog
     * every time it is shown. trackInfoView is kept so that onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.SolsaLix.goodapp.R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(com.SolsaLix.goodapp.R.string.track_info_dialog_title)
                    .setView(trackInfoView);
                    // OK and cancel both clear showingTrackInfo, which onSaveInstanceState and
                    // onPrepareDialog read.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            });

                    return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate, since none of the lookups reports progress.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.SolsaLix.goodapp.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling has an effect only while a lookup is running. Finished
                        // lookups remove the dialog themselves.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section's heading, divider and text are shown together for a non-empty value
            // and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title falls back to the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(com.SolsaLix.goodapp.R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.artist_heading);
                View lineView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout has been done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.SolsaLix.goodapp.R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing this dialog is what starts the lookup. Live items use MetadataTask, local
            // assets AssetMetadataTask, and everything else UrlMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Metadata is fetched only when isNewMetadataUrl reports the URL as different from
                    // lastBadUrl. Otherwise the dialog opens with an empty result and shows only the
                    // item's own title and description.
                    if (isNewMetadataUrl(item.uri))
                    {

                        final MetadataTask task = new MetadataTask(new Audio307990_StreamStatusCallback(this, item));
                        currentTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, PlaylistResult.empty());
                    return;
                }

                // Asset and URL lookups share this one listener for their result.
                final TrackInfoListener callback = new Audio307990_TrackTagsListener(this, item);

                if (item.isAsset())
                {
                    final AssetMetadataTask task = new AssetMetadataTask(callback);
                    currentTask = task;
                    try
                    {
                        final String path = item.uri;
                        // playlist.folder is read here, so a playlist must be set before an asset
                        // lookup begins.
                        final String assetsFolder = playlist.folder;
                        // With folder "music" and url "a.mp3" the path is "music/a.mp3". A null or
                        // empty folder uses the url unchanged.
                        final String fullPath = assetsFolder != null && !"".equals(assetsFolder) ?
                                assetsFolder + "/" + path : path;
                        // openFd throws IOException when the asset can't be opened as a
                        // descriptor. The catch below covers that case.
                        task.execute(getAssets().openFd(fullPath));
                    }
                    catch (final IOException e)
                    {
                        // An asset that can't be opened still gets a dialog, built from the item's
                        // own fields.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio307990_ShowItemInfo(this, item));
                        }
                    }
                    return;
                }

                final UrlMetadataTask task = new UrlMetadataTask(callback);
                currentTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pending item there is nothing to look up: the progress dialog is removed and
            // a toast says that the track info could not be had.
            if (handler != null)
            {
                handler.post(new Audio307990_ShowTrackInfoError(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem menuItem = menu.findItem(com.SolsaLix.goodapp.R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.SolsaLix.goodapp.R.id.shuffle_mode_off : com.SolsaLix.goodapp.R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(com.SolsaLix.goodapp.R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to OFF for any mode without an entry of its own.
                int vid = com.SolsaLix.goodapp.R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        vid = com.SolsaLix.goodapp.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        vid = com.SolsaLix.goodapp.R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(vid);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // The base method decides whether the menu is shown, after both submenu entries have been
        // checked.
        return super.onPrepareOptionsMenu(menu);
    }

}
