/*
 * Runs playlist loading, expanding and saving as a queued background service and reports each
 * outcome through local broadcasts. Static factory and status helpers let other components start
 * work and poll progress. onHandleIntent dispatches LOAD, EXPAND and SAVE one at a time on the
 * worker thread. onStartCommand handles CANCEL on the main thread by flagging the running loader
 * or expander. The result of a load or expand is kept in the static current playlist, which later
 * EXPAND and SAVE requests operate on. Every status change is written both to a volatile field and
 * to private shared preferences.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307994_PlaylistManager extends IntentService {

  // intent action values

  private static final String ACTION_LOAD = "com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.SolsaLix.goodapp.Audio307994.PlaylistManager.action.CANCEL";

  // parameters

  private static final String EXTRA_FILENAME =
      "com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID =
      "com.SolsaLix.goodapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.SolsaLix.goodapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.SolsaLix.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.SolsaLix.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.SolsaLix.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // shared preferences

  private static final String PREFS_NAME = "com.SolsaLix.goodapp.Audio307994.PlaylistManager";

  private static final String PREFS_STATUS = "STATUS";


  // constants

  private static final long DEFAULT_MAX_AGE_ONE_DAY = 24L * 60L * 60L * 1000L;

  // broadcast values

  private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
      "com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
      "com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
      "com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
      "com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR_ACTION =
      "com.SolsaLix.goodapp.Audio307994.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_STATUS =
      "com.SolsaLix.goodapp.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID =
      "com.SolsaLix.goodapp.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
   * broadcastError copies whatever value it holds at that moment.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, while
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  private volatile boolean cancelled;
  /**
   * Holds the loader from the latest load or save, so cancelling or destroying during a save
   * targets the save loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;


  /**
   * For example "com.SolsaLix.goodapp.Audio307994.PlaylistManager."
   */
  public static String getPrefix() {
    // Gives the preference file name plus a trailing dot,
    // "com.SolsaLix.goodapp.Audio307994.PlaylistManager.".
    return (PREFS_NAME + '.');
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio307994_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies it when
    // the age limit is above zero; a LOAD intent without this extra gets the one-day default
    // instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return (intent);
  }

  /**
   * Updates the field first, then commits synchronously, so a readStatus call from another
   * component sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Falls back to UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if
   * the stored text names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
      savedStatus =
          PlaylistStatus
              .valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return (savedStatus);
  }

  static Playlist getCurrentPlaylist() {
    return (currentPlaylist);
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * Counts EXPANDING as loading as well, so a caller sees true throughout the whole
   * load-then-expand sequence.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving, because an expand can end in savePlaylist when the save flag
   * is set.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  public Audio307994_PlaylistManager() {
    super("Audio307994_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Leaves the loader alone while saving, since the loader field then holds the loader writing
    // the file.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return (super.onStartCommand(intent, flags, startId));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_ONE_DAY);
        // An empty or missing filename ends the load at once with ERROR_LOADING and an error
        // broadcast.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel check wins over any result: even a playlist that finished loading is dropped
          // and reported as CANCELLED_LOADING.
          if (cancelled || ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {

              // loaded the playlist successfully

              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver can fetch it with
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }

            } else {

              // didn't load the playlist successfully

              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING,
              // LOADING when the loader failed without an exception, or FRESH when readPlaylist
              // returned null.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works only on a playlist already produced by an earlier LOAD or EXPAND;
        // without one it ends with ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistID = playlist.id;
          // Missing resource IDs default to 0 and are passed to getStringArray unchanged.
          final int filesResID =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename passes through, and savePlaylist
          // then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding =
              (("".equals(filename)) ? false :
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;
          // Checked before any expander is built, so a CANCEL that arrived earlier skips the
          // resource lookups entirely.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander =
                  new Playlist.PlaylistExpander(playlist.id, playlist.name);
              String[] files, titles, descriptions, trackTypes;
              if (expander != null) {
                files =
                    resources.getStringArray(filesResID);
                titles =
                    resources.getStringArray(titlesResID);
                descriptions =
                    resources.getStringArray(descriptionsResID);
                trackTypes =
                    resources.getStringArray(trackTypesResID);
                // Carries the current playlist's expand, shuffle and repeat modes and its screen
                // over to the expanded playlist.
                expander.expandMode = playlist.expandMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.activityClassName = playlist.activityClassName;
                expandedPlaylist =
                    expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander can be cancelled from the main thread while expand runs, so its flag is
          // checked only after expand returns.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Receives the playlist as it was before expansion, not expandedPlaylist.
              AudioService.onPlaylistExpanded(playlist);
              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the shared playlist, so a later SAVE or EXPAND works on the expanded
                // version.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
              // Runs after the expanded broadcast, so status moves from EXPANDED through SAVING to
              // SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at this moment; if none exists, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Returns a playlist only when the file opens, the loader neither failed nor was cancelled, and
   * the data is fresh enough; every other path returns null and leaves a status for the caller to
   * broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Captured before opening, so the time spent reading does not count toward the file's age.
        long millisecsOnLoad = System.currentTimeMillis();
        loader.open(this, filename);
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          // load failure
        } else {
          long ageInMillisecs = (millisecsOnLoad -
              loader.timestamp);
          // For example, with the one-day limit of 86,400,000 ms, a timestamp of 10,000,000 and a
          // current time of 100,000,000, the age is 90,000,000, which is over the limit, so the
          // result is STALE and null; a negative age, meaning a timestamp in the future, is also
          // treated as STALE.
          if ((maxAgeMillisecs > 0) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a filename that is null or empty, fails with ERROR_SAVING without
    // creating a loader.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Overwrites the loader field, so after a save, cancel checks in a later LOAD look at this
      // save loader until loadPlaylist creates a new one.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Reads the status field, so callers must set the failure status before calling; the filename
   * and playlist ID extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }


}
