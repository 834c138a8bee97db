/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records each
 * stage as a status in its own SharedPreferences, and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the intent action: loading goes through loadPlaylist, expanding
 * builds a new playlist from four string-array resources plus the current playlist's modes, and
 * saving goes through savePlaylist. The loaded or expanded playlist is kept in a static field
 * shared by every instance, so an expand or save acts on whatever the last load or expand left
 * there. Cancel intents are handled in onStartCommand, which sets a flag and cancels any loader or
 * expander held in the instance fields.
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

public class Audio307992_PlaylistManager extends IntentService
{
	public Audio307992_PlaylistManager()
	{
		super("Audio307992_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the stored preference keeps its old value
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 tells loadPlaylist to skip the age check, so the file is read whatever its
	 * timestamp. Without this extra, onHandleIntent would fall back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio307992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader reports cancelled or
	 * failed. A cancelled or failed loader sets no status here, so the status stays LOADING. The
	 * loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from another
	 * thread.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so the time spent opening does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With a one-day limit (86,400,000 ms), a file stamped two hours ago has age
					// 7,200,000 and is read. A file stamped 25 hours ago, or one minute in the
					// future (age -60,000), is STALE.
					final long age = now - loader.timestamp;
					// a positive maximum age rejects files that are too old or dated in the future
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other components query the status without a service instance. Returns UNKNOWN if
	 * nothing is stored yet. valueOf throws IllegalArgumentException if the stored string is not
	 * an enum name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, playlistStatus.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return MESSAGE_ACTION_PREFIX;
	}

	/**
	 * Writes the static field that later EXPAND and SAVE intents read.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio307992_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED, and a PLAYLIST_SAVED broadcast carries the
	 * filename. The wrapping loader is stored in the field, and onDestroy does not cancel it while
	 * the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(MESSAGE_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the reason, so callers set the status first. Filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(MESSAGE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio307992_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING, the loader is not marked cancelled, so a save in progress is
	 * left to run. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day; 0 or a negative value disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(MESSAGE_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before broadcasting, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else
					{
						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(MESSAGE_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else
				{
					// A missing or empty filename is treated as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inputPlaylist = getCurrentPlaylist();
				Playlist outputPlaylist = null;
				if (inputPlaylist != null)
				{
					final String playlistId = inputPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string counts as no filename. A missing extra is null and
					// passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean hasFilename = !"".equals(filename);
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts returns early without building
					// an expander.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null)
							{
								// The four arrays are passed to expand in this order, and the
								// output keeps the input playlist's modes and activity class.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.expandMode = inputPlaylist.expandMode;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
								expander.activityClassName = inputPlaylist.activityClassName;
								outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expander reports cancelled, the result is CANCELLED_EXPANDING even
					// when a playlist was built.
					if ((expander == null) || !expander.isCancelled()) {
						if (outputPlaylist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the input playlist, before the current
							// playlist is replaced.
							AudioService.onPlaylistExpanded(inputPlaylist);
							if (outputPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(MESSAGE_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a later SAVE writes the
								// expanded version.
								setCurrentPlaylist(outputPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saves only when the intent asked for it and gave a non-empty
							// filename.
							if (hasFilename && saveAfterExpanding) {
								this.savePlaylist(outputPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last load or expand left current; savePlaylist sets
				// SAVING again on success.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing; handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
	 * a load or expand already running. The flag is never reset, so later intents handled by this
	 * instance report cancellation. The cancel intent still goes to super and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_CANCEL = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.SAVE";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolsaLix.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.SolsaLix.goodapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.SolsaLix.goodapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolsaLix.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.SolsaLix.goodapp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.SolsaLix.goodapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolsaLix.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Every action and broadcast name here begins with this prefix.
	 */
	public static final String MESSAGE_ACTION_PREFIX = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.";
	public static final String MESSAGE_BROADCAST_ERROR = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.ERROR";
	public static final String MESSAGE_BROADCAST_PLAYLIST_EXPANDED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String MESSAGE_BROADCAST_PLAYLIST_LOADED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String MESSAGE_BROADCAST_PLAYLIST_NOT_LOADED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String MESSAGE_BROADCAST_PLAYLIST_SAVED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PREFS_NAME = "com.SolsaLix.goodapp.Audio307992.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand writes it on the main thread and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared by all of them.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
}
