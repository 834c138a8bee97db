/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread. Progress
 * is kept as a status saved in SharedPreferences, and results go out as local broadcasts.
 * onHandleIntent picks the job from the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader into the static currentPlaylist. EXPAND builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander and can then save it. SAVE writes
 * currentPlaylist to a file. CANCEL is handled in onStartCommand on the main thread, which flags
 * the loader and expander that the worker checks after each step. EXPAND and SAVE need
 * currentPlaylist to be set first, by a LOAD or by setCurrentPlaylist.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307993_PlaylistManager extends IntentService {

    /**
     * This preferences file holds only the status, stored under PREF_STATUS. setStatus writes it
     * and the static getStatus reads it, so other components can see progress without binding to
     * the service.
     */
    private static final String PREFS_NAME = "com.SolsaLix.goodapp.Audio307993.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * onHandleIntent and onStartCommand compare these actions as exact strings. All of them begin
     * with the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in the same process get them.
     */
    private static final String BROADCAST_SAVED =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.SolsaLix.goodapp.Audio307993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.SolsaLix.goodapp.Audio307993.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXPANDED =
        "com.SolsaLix.goodapp.Audio307993.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The extras prefix has no Audio307993 segment, unlike the action prefix, so receivers must
     * use these exact keys.
     */
    private static final String EXTRA_PREFIX =
        "com.SolsaLix.goodapp.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    /**
     * This field is static so the playlist outlives each service instance, since an IntentService
     * may be destroyed between intents. The worker thread writes it and the static accessors read
     * it with no locking.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or set them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * These hold the operation in progress so that a cancel arriving on the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio307993_PlaylistManager() {
        super("Audio307993_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
     * defaults to one day in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio307993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the data is stale, missing, unreadable or cancelled. Example: with maxAge
     * 86,400,000 and a timestamp 90,000,000 ms before now, the result is STALE. A timestamp in the
     * future gives a negative difference and is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;

        // The loader is stored in the field before open so that a cancel during the open can mark
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                // If the open was cancelled or failed, no status is set here and the status stays
                // LOADING. The caller then checks isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Reject data older than maxAge (a non-positive maxAge accepts any age)
                    if (maxAge <= 0 ||
                        (((now - loader.timestamp) >= 0) &&
                         ((now - loader.timestamp) <= maxAge))) {
                        ret = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // File doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(status);
        }

        return ret;
    }

    public static String getActionPrefix() {
        return "com.SolsaLix.goodapp.Audio307993.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast. An IOException ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, but onDestroy skips cancelling the loader while the
            // status is SAVING, so a destroy does not abort the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If we weren't able to save the playlist, broadcast an error
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so that later broadcasts on this thread read the new status. commit()
     * writes synchronously, so getStatus sees the value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * The error carries the current status so receivers can tell which step failed. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last value setStatus wrote even
     * when the service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any intent is handled, because every result path broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING so that a destroy in the middle of a save does
        // not cancel the write.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // This checks the service-wide flag and both helpers. The expander may be left
                // over from an earlier EXPAND handled by this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast so that receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a failed open.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // The static field is copied to a local so that the same source playlist is used
                // throughout this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // An id of 0 is never a valid resource, and getStringArray throws
                // Resources.NotFoundException for it, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs both the flag and a filename. A null filename still passes this
                // test, and savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    (!"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The source playlist's modes and activity class are copied so the
                            // expanded playlist keeps its playback settings.
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.activityClassName = playlist.activityClassName;
                            expandedPlaylist =
                                expander
                                .expand(filenames, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }

                // A cancel can arrive while expand runs, so this check comes before anything is
                // published.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, and before the broadcast,
                        // so receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after this only when its arguments are valid;
                // otherwise it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, so a cancel takes effect even
        // while the worker is busy. stopSelf then ends the service, which runs onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to the superclass, which queues it for onHandleIntent,
        // where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
