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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step is
 * written to shared preferences, so other components can read progress through readStatus.
 */
public class Audio307992_PlaylistManager extends IntentService
{
	public Audio307992_PlaylistManager()
	{
		super("Audio307992_PlaylistManager");
		// Starts non-null because broadcastError calls status.name().
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns the age check off. Without this extra, onHandleIntent uses the one-day
	 * default.
	 */
	static Intent createLoadIntent(final Context context, final String s)
	{
		final Intent intent = new Intent("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.LOAD", null, context, Audio307992_PlaylistManager.class);
		intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
	 * records which, except after cancel or failure, where it is not changed here.
	 */
	private Playlist loadPlaylist(final String s, final long m)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long n = System.currentTimeMillis();
				loader.open(this, s);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 86400000, a file written 90000000 ms ago is
					// STALE, and a timestamp 5000 ms ahead gives -5000, also STALE.
					final long m2 = n - loader.timestamp;
					// a positive maximum age rejects files that are too old or dated in the future
					if (m <= 0L || (m2 >= 0L && m2 <= m))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast, and even
						// if a later cancel check discards it.
						AudioService.onPlaylistLoaded(playlist);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex2)
			{
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Enum.valueOf throws on an unknown name, so renaming a PlaylistStatus constant breaks reading
	 * a status saved earlier.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.SolsaLix.goodapp.Audio307992.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.SolsaLix.goodapp.Audio307992.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist pCurrentPlaylist) {
		Audio307992_PlaylistManager.currentPlaylist = pCurrentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; a null filename
	 * is left out of the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String s)
	{
		boolean b = false;
		if (playlist == null || s == null || "".equals(s)) {
			b = true;
		}
		if (b)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(s, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try
				{
					loader.save(this, s);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", s);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(s, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns. The
	 * field is set first because broadcastError reads it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.SolsaLix.goodapp.Audio307992.PlaylistManager", 0);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Always carries the current status, so callers set it first. Filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(final String s, final String s2)
	{
		final Intent intent = new Intent();
		intent.setAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.STATUS", this.status.name());
		if (s != null) {
			intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", s);
		}
		if (s2 != null) {
			intent.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.PLAYLIST_ID", s2);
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

	/**
	 * Reads the persisted value, so the answer can outlive the instance that wrote it.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		final boolean b = readStatus == PlaylistStatus.LOADING;
		boolean b2 = false;
		if (b) {
			b2 = true;
		} else {
			if (readStatus == PlaylistStatus.EXPANDING) {
				b2 = true;
			} else {
				b2 = false;
			}
		}
		return b2;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		final boolean b = readStatus == PlaylistStatus.SAVING;
		boolean b2 = false;
		if (b) {
			b2 = true;
		} else {
			if (readStatus == PlaylistStatus.EXPANDING) {
				b2 = true;
			} else {
				b2 = false;
			}
		}
		return b2;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not interrupted, since the loader is only marked cancelled when the status
	 * is not SAVING.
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

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String stringExtra = intent.getStringExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME");
				// Default is one day, 86400000 ms.
				final long longExtra = intent.getLongExtra("com.SolsaLix.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (stringExtra != null && !"".equals(stringExtra))
				{
					final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
					// Cancellation wins even when a playlist was loaded, and that playlist is then
					// dropped.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(stringExtra, null);
					} else if (playlist != null)
					{
						if (playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory("android.intent.category.DEFAULT");
							// Set before broadcasting, so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							intent2.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", stringExtra);
							intent2.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
					} else
					{
						final Intent intent3 = new Intent();
						intent3.setAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent3.addCategory("android.intent.category.DEFAULT");
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent3.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.STATUS", this.status.name());
						intent3.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME", stringExtra);
						broadcaster.sendBroadcast(intent3);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(stringExtra, null);
				}
			} else if ("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD. Without one it fails with no
				// playlist id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist2 = null;
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					// All four ids are required: 0 is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException, which is not caught here.
					final int intExtra = intent.getIntExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int intExtra2 = intent.getIntExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int intExtra3 = intent.getIntExtra("com.SolsaLix.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int intExtra4 = intent.getIntExtra("com.SolsaLix.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String stringExtra2 = intent.getStringExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME");
					// True for null too, since "".equals(null) is false. savePlaylist then rejects
					// null with ERROR_SAVING.
					final boolean b = "".equals(stringExtra2) ^ true;
					final boolean booleanExtra = intent.getBooleanExtra("com.SolsaLix.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Cancellation is checked once before expanding, and again afterwards through
					// the expander.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								final String[] stringArray = resources.getStringArray(intExtra);
								final String[] stringArray2 = resources.getStringArray(intExtra2);
								final String[] stringArray3 = resources.getStringArray(intExtra3);
								final String[] stringArray4 = resources.getStringArray(intExtra4);
								final Playlist.PlaylistExpander expander = this.expander;
								expander.expandMode = currentPlaylist.expandMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.activityClassName = currentPlaylist.activityClassName;
								playlist2 = expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
							}
						}
					}
					if ((expander == null) || !expander.isCancelled()) {
						if (playlist2 != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion, not the
							// expanded one.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist2 != null)
							{
								final Intent intent4 = new Intent();
								intent4.setAction("com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent4.addCategory("android.intent.category.DEFAULT");
								setCurrentPlaylist(playlist2);
								intent4.putExtra("com.SolsaLix.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
								broadcaster.sendBroadcast(intent4);
							}
							// Saving runs only after the EXPANDED broadcast, moving the status on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (b && booleanExtra) {
								this.savePlaylist(playlist2, stringExtra2);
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
			} else if ("com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, either loaded or expanded.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.SolsaLix.goodapp.PlaylistManager.extra.FILENAME"));
			} else {
				"com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	/**
	 * CANCEL is handled here on the main thread, so it takes effect while another intent is still
	 * running on the worker. It is still passed to super, so it is queued, but onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2)
	{
		if (intent != null && "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
		return super.onStartCommand(intent, n, n2);
	}

	public static final String ACTION_CANCEL = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.action.SAVE";
	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent has no max age.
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
	public static final String MESSAGE_ACTION_PREFIX = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.";
	public static final String MESSAGE_BROADCAST_ERROR = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.ERROR";
	public static final String MESSAGE_BROADCAST_PLAYLIST_EXPANDED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String MESSAGE_BROADCAST_PLAYLIST_LOADED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String MESSAGE_BROADCAST_PLAYLIST_NOT_LOADED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String MESSAGE_BROADCAST_PLAYLIST_SAVED = "com.SolsaLix.goodapp.Audio307992.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PREFS_NAME = "com.SolsaLix.goodapp.Audio307992.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Written on the main thread and read on the worker, hence volatile. It is never cleared
	 * within one instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every service instance in the process.
	 */
	private static Playlist currentPlaylist = null;
	private volatile com.SolsaLix.goodapp.Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
}
