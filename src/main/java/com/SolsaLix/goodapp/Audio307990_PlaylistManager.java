/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences entry, so the static helpers such as getStatus and
 * isExpanding can read progress without a service instance. The loaded or expanded playlist is
 * kept in a static field, so EXPAND and SAVE work on whatever the last LOAD or EXPAND produced, or
 * what setCurrentPlaylist stored. CANCEL is acted on in onStartCommand on the main thread,
 * flagging the running loader and expander, because a queued intent would only be handled after
 * the current job ends.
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

public class Audio307990_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it. These
	 * fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned only by a CANCEL intent and only to true, so within one service instance any later
	 * LOAD or EXPAND reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	public Audio307990_PlaylistManager() {
		super("Audio307990_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, unlike the 24-hour default
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null, context, Audio307990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file, checks its age, reads it and notifies AudioService; returns null on cancel,
	 * failure, staleness or I/O errors, leaving the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns without calling setStatus, so status stays LOADING and the NOT_LOADED
				// broadcast reports LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Example: maxAge 86,400,000 ms and a file stamped 25 hours ago give age
				// 90,000,000, which is over the limit, so the result is STALE; a timestamp in the
				// future gives a negative age and is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Playlist file too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the LOADED broadcast goes out in onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it reflects the last job even after the service
	 * has stopped; UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings
			= context.getSharedPreferences("com.SolsaLix.goodapp.Audio307990.PlaylistManager", Context.MODE_PRIVATE);
 		if (settings != null && settings.contains("STATUS")) {
 			status = PlaylistStatus.valueOf(
 				settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.SolsaLix.goodapp.Audio307990.PlaylistManager.";
	}
	
	private static final String EXTRA_PREFIX = "com.SolsaLix.goodapp.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
	private static final String ACTION_PREFIX = getActionPrefix() + "action.";

	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX
		= getActionPrefix() + "broadcast.";

	static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String CATEGORY = Intent.CATEGORY_DEFAULT;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Try to gracefully cancel any ongoing tasks
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86,400,000 ms (24 hours) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600L * 24L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation can come from the CANCEL flag, the loader's own state, or an
				// expander left over from an earlier EXPAND in this instance.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent out = new Intent();
							out.setAction(ACTION_PLAYLIST_LOADED);
							out.addCategory(CATEGORY);
							currentPlaylist = playlist;
							out.putExtra(EXTRA_FILENAME, filename);
							out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(out);
						}
					} else {
						Intent out = new Intent();
						out.setAction(ACTION_PLAYLIST_NOT_LOADED);
						out.addCategory(CATEGORY);
						// Here status holds whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING after a loader failure.
						out.putExtra(EXTRA_STATUS, status.name());
						out.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(out);
					}
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded or set; otherwise it fails straight away
				// with ERROR_EXPANDING.
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String inputPlaylistId = inputPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the filename is not empty and the extra asks for it; a null
				// filename passes this test, and savePlaylist then answers with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Playlist outputPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the playback modes so the built playlist keeps the input
							// playlist's settings.
							expander.expandMode = inputPlaylist.expandMode;
							expander.shuffleMode = inputPlaylist.shuffleMode;
							expander.repeatMode = inputPlaylist.repeatMode;
							expander.activityClassName = inputPlaylist.activityClassName;
							outputPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel seen after expanding wins over any result, so a finished but cancelled
				// expansion is reported as an error and currentPlaylist is not replaced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				} else if (outputPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the input playlist; currentPlaylist is switched to the
					// expanded one only afterwards.
					AudioService.onPlaylistExpanded(inputPlaylist);
					if (outputPlaylist != null) {
						Intent out = new Intent();
						out.setAction(ACTION_PLAYLIST_EXPANDED);
						out.addCategory(CATEGORY);
						currentPlaylist = outputPlaylist;
						out.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
						broadcaster.sendBroadcast(out);
					}
					if (saveAfterExpanding) {
						savePlaylist(outputPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist handles a null playlist or
				// filename.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Do nothing; handled in onStartCommand()
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Replaces loader with one wrapping the playlist, so onDestroy, seeing SAVING, leaves it
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent out = new Intent();
			out.setAction(ACTION_PLAYLIST_SAVED);
			out.addCategory(CATEGORY);
			out.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(out);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously on this worker thread, so getStatus callers see the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings
			= getSharedPreferences("com.SolsaLix.goodapp.Audio307990.PlaylistManager", Context.MODE_PRIVATE);
 		if (settings != null) {
 			SharedPreferences.Editor editor = settings.edit();
 			if (editor != null) {
 				editor.putString("STATUS", status.name());
 				editor.commit();
 			}
 		}
	}

	/**
	 * Carries the current status so receivers can tell which stage failed, plus the filename or
	 * playlist id when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent out = new Intent();
		out.setAction(ACTION_ERROR);
		out.addCategory(CATEGORY);
		out.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			out.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(out);
	}

}
