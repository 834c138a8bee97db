/*
 * Keeps one in-memory cache map for the currently selected cache file and runs the separate
 * services that download audio files, load and save cache files and update another file's entries,
 * talking to all of them through local broadcasts. Clients call selectFile, download,
 * cancelDownload, deleteCache and mergeAndDelete, either directly or through onStartCommand
 * actions, and those calls start the matching worker and mark the affected items. The receivers
 * registered in onCreate turn worker results into map status changes and this service's own
 * broadcasts. When the last active download ends, they save the map if it changed and take the
 * service out of the foreground. A static registry of maps keyed by file name is how maps are
 * handed to the saver and taken back after loading.
 */
package com.SolsaLix.goodapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Local in-process broadcast channel that both receives worker results and publishes this
     * service's events. It is assigned in onCreate, so no broadcast helper can run before then.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static registry shared by every instance and created lazily by registerCache. It is a
     * ConcurrentHashMap because the public static getCache can read it from other components.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that the map in cache belongs to. Each download and cancel request
     * carries it as AUDIO_CACHE_FILENAME, which is how receivers later tell results for this file
     * from results for others.
     */
    private String currentFile = "";

    /**
     * The file a loader or saver was last started for, or empty when none is running. startLoader
     * and startSaver will not start a second job for the same name, and the receivers drop results
     * whose file name does not match.
     */
    private String loadingFile, savingFile;

    /**
     * A file to load once the running save ends. The saver receiver starts its loader and clears
     * it, and startLoader clears it when it starts that same file directly.
     */
    private String pendingFile = "";
    /**
     * URIs whose download has started and has not yet reported an end. The set is created on the
     * first add and set back to null whenever it empties, so null means none are pending, which
     * isPendingDownload relies on.
     */
    private Set<String> pendingDownloads;

    /**
     * Dirty tracking by timestamps. Every status change sets lastChangeTime, and only a confirmed
     * SAVED for savingFile sets lastSaveTime, to saveStartTime, when that save started. For
     * example, a change at 1000 followed by a save started at 1500 is clean once confirmed, and a
     * further change at 1600 makes it dirty again, even if it came while that save ran. A save
     * that is still running, cancelled or failed leaves the map dirty.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Number of downloads started by download() that have not yet reported an end; reaching zero
     * triggers the save-and-leave-foreground step. Every decrement site clamps it at zero, so
     * surplus end reports cannot push it negative.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change only the
     * text and progress bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receivers registered in onCreate and unregistered in onDestroy; a null field means that
     * receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener that statusBroadcaster forwards each change to after broadcasting
     * it, only when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Attached to every map this service creates or adopts, so a deletion performed by a map
     * becomes a DELETED broadcast, or an ERROR broadcast whose text names the path that could not
     * be deleted.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override public final void onFileDeleted(String fromUri, String toPath, boolean success)
        {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastDeleteError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * The map for currentFile. onCreate replaces it if it is null or the shared EMPTY map.
     * onDestroy sets it to null, which is why every public accessor checks it first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Set as statusListener on whichever map is current. Each change stamps lastChangeTime first,
     * which is what makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the enum name
     * and the item key.
     */
    private StatusListener statusBroadcaster = new StatusListener()
    {
        @Override public final void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.SolsaLix.goodapp.extra.STATUS", status.name());
            i.putExtra("com.SolsaLix.goodapp.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    // Registers the map for a cache file, or unregisters it when the map is null
    public static void registerCache(String cachefile, AudioCacheMap map)
    {
        // A null or empty name does nothing. The registry is created on the first valid call, even
        // a call that only removes an entry.
        if (cachefile != null && cachefile.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(cachefile, map);
                else
                    cacheMaps.remove(cachefile);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered or has been removed. switchCache reads null as the cue to create and load a new
     * map.
     */
    public static AudioCacheMap getCache(String cachefile)
    {
        if (cachefile != null && cachefile.length() > 0 && cacheMaps != null)
            return cacheMaps.get(cachefile);

        return null;
    }

    /**
     * Saves the current map under currentFile only while the timestamps say it is dirty. It is
     * called when the last active download ends and in onDestroy. startSaver still skips the save
     * if currentFile is empty or a save of that name is already running.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())  // dirty?
            saveCache(currentFile);
    }

    /**
     * Writes a notfound_ flag for the file into the service's private preferences, and
     * mergeAndDelete reads that same key to skip the file later. Null or empty names are ignored,
     * and apply writes in the background.
     */
    private static void markNotFound(Context context, String file)
    {
        if (file != null && file.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putBoolean("notfound_" + file, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Starts the saver as a foreground service for one file. It is skipped for an empty name, for
     * a null map, or while a save of the same name is under way, so a second request during a save
     * is dropped rather than queued.
     */
    private void startSaver(String file, AudioCacheMap map)
    {
        if (file != null && file.length() > 0)
        {
            if (map != null && !file.equals(savingFile))
            {
                Intent i = new Intent(this, AudioCacheSaver.class);

                // register the map under the filename before the saver starts
                registerCache(file, map);

                i.putExtra("com.SolsaLix.goodapp.extra.FILENAME", file);
                // savingFile and saveStartTime are set before the start call so that the SAVED
                // result can be matched and clears only changes older than this moment.
                savingFile = file;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Makes the map for file current. If a map is registered under that name, it is adopted and
     * given this service's listeners, and with bSaveIncoming the old map's items are merged into
     * it. Otherwise an empty map is created, registered and handed to a new loader, and the LOADED
     * handler later calls this again to adopt whatever is registered under the name by then.
     * currentFile is updated on both paths.
     */
    private void switchCache(String file, boolean bSaveIncoming)
    {
        AudioCacheMap newCache = getCache(file);
        if (newCache != null)
        {
            // relay deletions and status changes through this service
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;

            // merge the current map's items into the registered one
            if (bSaveIncoming && cache != null)
            {
                // Skipping identical objects keeps a map from merging into itself, which can
                // happen when the registered map is already the current one.
                if (newCache != cache)
                    newCache.merge(cache);
            }

            cache = newCache;
        }
        else
        {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(file, cache);
            startLoader(file);
        }

        currentFile = file;
    }

    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds the notification on the audio_cache channel that onCreate creates. It is ongoing and
     * alerts only once, so repeated posts under the same id replace it without sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Whatever name is passed, the map written is the current one. onStartCommand can therefore
     * save the current map under a name other than currentFile.
     */
    private void saveCache(String file)
    {
        startSaver(file, cache);
    }

    /**
     * The set ignores duplicates, so a URI reported as downloading twice is still removed by a
     * single end report.
     */
    private void addPendingDownload(String what)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(what);
    }

    /**
     * A new binder object wrapping this service is created for every bind.
     */
    @Override public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Every broadcast helper below adds CATEGORY_DEFAULT to a bare action intent and sends it
     * through LocalBroadcastManager, so only receivers in this process get it.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
        i.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
        i.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SolsaLix.goodapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the URI;
     * broadcastError sends only an empty FILE extra.
     */
    final void broadcastDeleteError(String fromUri, String errorText)
    {
        Intent i = new Intent();
        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SolsaLix.goodapp.extra.ERROR_MESSAGE", errorText);
        i.putExtra("com.SolsaLix.goodapp.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SolsaLix.goodapp.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.SolsaLix.goodapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * False for a null URI or when nothing is pending. download() uses it to answer a repeat
     * request for the same URI without starting a second download.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return ((pendingDownloads != null) && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Starts the loader as an ordinary service for one file. An empty name or the file already
     * being loaded is ignored. If the file was waiting in pendingFile, that is cleared so the
     * saver receiver does not start it again.
     */
    final void startLoader(String file)
    {
        if (file != null && file.length() > 0 && !file.equals(loadingFile))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.SolsaLix.goodapp.extra.FILENAME", file);
            loadingFile = file;
            startService(i);

            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Turns the downloader's five broadcasts into map status changes and this service's own
     * broadcasts. A result is applied to the current map when its cache file equals currentFile or
     * when the current map already knows the URI. Only DOWNLOADED also acts on results for other
     * cache files, by handing them to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String activeFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.AUDIO_CACHE_FILENAME");
            // The file named when the download was requested is compared with the current one, so
            // after selectFile switches files, older downloads no longer count as current.
            boolean isCurrent = (activeFile != null && activeFile.equals(currentFile));

            if ("com.SolsaLix.goodapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");

                // only for the current cache file or items the current map knows
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.SolsaLix.goodapp.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Recording the URI here lets later end reports for this download be matched
                    // through isPendingDownload even when isCurrent is false.
                    addPendingDownload(fromUri);

                    Intent i = new Intent();
                    i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
                    i.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.SolsaLix.goodapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // only for the current cache file or items the current map knows
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.SolsaLix.goodapp.extra.TO_PATH");
                        // Sets both the downloaded flag and the status. The status change stamps
                        // lastChangeTime, so the map becomes dirty and will be saved when
                        // downloads go idle.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // When the request asked for autoplay, the PendingIntent passed through
                        // from download() is fired. If it has been cancelled, the exception is
                        // swallowed and the download is still treated as finished.
                        if (intent.getBooleanExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", false))
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT");
                            try
                            {
                                if (pi != null) pi.send();
                            }
                            catch (PendingIntent.CanceledException pxc) { }
                        }

                        // Computed before the URI is removed below. Checking after removal would
                        // make isPendingDownload false and skip the counter decrement for a
                        // tracked download of a non-current file.
                        boolean needsWithdrawal = isCurrent || isPendingDownload(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (needsWithdrawal)
                        {
                            // When the last active download ends, the map is saved if dirty and
                            // stopForeground(true) also removes the progress notification.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file; let the updater record it there
                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra("com.SolsaLix.goodapp.extra.TO_PATH");
                        // All three names must be non-empty; otherwise the updater is not started
                        // and the other file keeps no record of this download.
                        if (activeFile != null && !activeFile.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent i = new Intent(
                                    "com.SolsaLix.goodapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // pass the original extras through
                            if (intent != null)
                                i.putExtras(intent.getExtras());

                            // AudioCacheUpdaterReceiver reads its results under these same KEY and
                            // PATH names.
                            i.putExtra("com.SolsaLix.goodapp.extra.AUDIO_CACHE_FILENAME", activeFile);
                            i.putExtra("com.SolsaLix.goodapp.extra.KEY", fromUri);
                            i.putExtra("com.SolsaLix.goodapp.extra.PATH", toPath);

                            // The updater's SAVED, CANCELLED and ERROR broadcasts are handled by
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.SolsaLix.goodapp.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    // Progress only updates the notification and leaves the map untouched. Missing
                    // counts default to zero, and both are narrowed to int; for example, 1500000
                    // of 3000000 bytes shows a half-full bar.
                    long bytesProgress = intent.getLongExtra("com.SolsaLix.goodapp.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = intent.getLongExtra("com.SolsaLix.goodapp.extra.TOTAL_BYTES", 0L);
                    String filename = intent.getStringExtra("com.SolsaLix.goodapp.extra.TO_PATH");
                    // Only the last path element is shown, so a TO_PATH of /files/audio/track.mp3
                    // displays track.mp3. A backslash is tried only when there is no slash, a path
                    // with neither is shown whole, and a missing path shows empty text.
                    if (filename == null)
                    {
                        filename = "";
                    }
                    else
                    {
                        int i = filename.lastIndexOf('/');
                        if (i < 0)
                            i = filename.lastIndexOf('\\');

                        if (i >= 0)
                            filename = filename.substring(i + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) bytesTotal, (int) bytesProgress, false)
                            .build();

                    // Posting under the same id that download() passed to startForeground updates
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.SolsaLix.goodapp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    // No dedicated cancel broadcast is sent; the STATUS_CHANGE produced by
                    // setStatus is the only notice of the cancel.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // The pending check runs before the removal inside, for the same reason as in
                    // DOWNLOADED.
                    if (isCurrent || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.SolsaLix.goodapp.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A non-empty message travels in the FILE extra of the ERROR broadcast.
                    // Without a message, broadcastError sends an empty FILE instead.
                    String errorMessage = intent.getStringExtra("com.SolsaLix.goodapp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent i = new Intent();
                        i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.SolsaLix.goodapp.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(i);
                    }
                    else broadcastError();

                    if (isCurrent || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up everything the receivers and public methods depend on: the broadcast manager first,
     * then the notification channel, the current map's status listener and the four receivers.
     * Each receiver is registered only when its field is null. Registering the saver and loader
     * receivers resets savingFile and loadingFile to empty.
     */
    @Override public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download() asks ConnectivityChecker whether a network is available, and the checker
        // receives this service as its context here.
        ConnectivityChecker.setContext(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. This id matches the one
        // getNotificationBuilder uses, low importance with lights, vibration and badge off keeps
        // updates quiet, and VISIBILITY_SECRET hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only replaces a null or shared
        // EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        // This cannot be done in the field initializer: statusBroadcaster is declared after cache,
        // so it is still null when cache is built.
        cache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null)
        {
            // A filter must list every action its receiver branches on; an action missing from the
            // filter would never reach onReceive.
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SolsaLix.goodapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SolsaLix.goodapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SolsaLix.goodapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SolsaLix.goodapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Handles the end of a save started by startSaver and drops results for any file other than
     * savingFile. SAVED, CANCELLED and ERROR each clear savingFile, so a new save of that file can
     * start, and each starts the loader for pendingFile if one is waiting. Only SAVED also clears
     * the dirty state and re-broadcasts SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.SolsaLix.goodapp.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                if (theFile != null && theFile.equals(savingFile))
                {
                    // Only SAVED for the file actually being saved clears the dirty state, and
                    // only of changes made before that save started.
                    lastSaveTime = saveStartTime;

                    Intent i = new Intent();
                    i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.SolsaLix.goodapp.extra.FILENAME", theFile);
                    broadcastManager.sendBroadcast(i);

                    savingFile = "";

                    // load a file that was waiting for the save
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        // startLoader clears pendingFile only when it actually starts the loader.
                        // This reset also covers the case where it skipped the file because that
                        // file was already loading.
                        pendingFile = "";
                    }
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                if (theFile != null && theFile.equals(savingFile))
                {
                    broadcastCancelled(theFile);

                    savingFile = "";

                    // resume with another file
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                if (theFile != null && theFile.equals(savingFile))
                {
                    broadcastError();

                    savingFile = "";

                    // resume with another file
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater started for downloads that belonged to another cache file.
     * SAVED fires autoplay and sends DOWNLOADED whether or not the key is tracked. For a tracked
     * key, all three results remove it from pendingDownloads and count down activeDownloads with
     * the same save-and-leave-foreground step as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String theKey = intent.getStringExtra("com.SolsaLix.goodapp.extra.KEY");
                if (theKey != null && theKey.length() > 0)
                {
                    String thePath = intent.getStringExtra("com.SolsaLix.goodapp.extra.PATH");

                    if (intent.getBooleanExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", false))
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT");
                        try
                        {
                            if (pi != null) pi.send();
                        }
                        catch (PendingIntent.CanceledException pxc) { }
                    }

                    // a download this service is tracking?
                    if (isPendingDownload(theKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(theKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(theKey, thePath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(theKey, thePath);
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String theKey = intent.getStringExtra("com.SolsaLix.goodapp.extra.KEY");
                if (theKey != null && theKey.length() > 0)
                {
                    if (isPendingDownload(theKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(theKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String theKey = intent.getStringExtra("com.SolsaLix.goodapp.extra.KEY");
                if (theKey != null && theKey.length() > 0)
                {
                    if (isPendingDownload(theKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(theKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A plain load of currentFile adopts the loaded map and
     * broadcasts LOADED. A merge-and-delete load, requested by mergeAndDelete, merges the current
     * map into the loaded one, adopts it under currentFile, deletes the loaded file and marks it
     * not found. Plain results are matched against currentFile or loadingFile; merge-mode LOADED,
     * FILE_NOT_FOUND and ERROR results are not matched against either.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Read only in the merge branch, where it decides whether LOADED is broadcast. It is
            // set false there and back to true only after a merge has actually happened.
            boolean bRelay = true;

            if ("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                if (theFile != null && theFile.length() > 0)
                {
                    if (intent.getBooleanExtra("com.SolsaLix.goodapp.extra.MERGE_AND_DELETE", false))
                    {
                        bRelay = false;

                        // A merge result for the current file is refused, and so is one whose map
                        // is no longer registered; no LOADED is broadcast in either case.
                        if (theFile.length() > 0 && !theFile.equals(currentFile))
                        {
                            AudioCacheMap map = getCache(theFile);
                            if (map != null)
                            {
                                // relay deletions and status changes through this service
                                map.deleteListener = deleteListener;
                                map.statusListener = statusBroadcaster;

                                // merge the current map's items into the loaded one
                                if (map != cache && cache != null)
                                    map.merge(cache);

                                // After the swap, the merged map is registered under currentFile,
                                // so later saves of the current file write the merged content. The
                                // loaded file's own registration is removed below.
                                cache = map;
                                registerCache(currentFile, cache);

                                // The name is resolved in the app's private files directory. If
                                // the file exists there, it is deleted in the background.
                                File chk = getFileStreamPath(theFile);
                                final String victim = chk.getAbsolutePath();
                                if (chk.exists())
                                {
                                    FileDeleteTask fdt = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                @Override public final void onFinished(boolean success)
                                                {
                                                    // the result is ignored
                                                }
                                            });
                                    fdt.execute(victim);
                                }

                                // The file is marked even when it did not exist on disk, so
                                // mergeAndDelete will not request it again.
                                markNotFound(AudioCacheService.this, theFile);

                                // the file has been merged and removed
                                if (cacheMaps != null)
                                    cacheMaps.remove(theFile);

                                bRelay = true;
                            }
                        }

                        if (bRelay)
                        {
                            // The current map now holds merged items, so it is stamped dirty for
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(theFile);
                        }
                    }
                    else if (theFile.equals(currentFile))
                    {
                        // take over the loaded map, then broadcast it
                        switchCache(theFile, true);

                        // Clearing pendingFile and loadingFile after the switch lets a later
                        // LOAD_CACHE or save-driven load of this file start a new loader.
                        if (theFile.equals(pendingFile))
                            pendingFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(theFile);
                        loadingFile = "";
                    }
                    else if (theFile.equals(loadingFile))  // another file: its map stays registered
                        loadingFile = "";
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                if (theFile != null && theFile.equals(loadingFile))
                {
                    broadcastCancelled(theFile);
                    loadingFile = "";
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                // In merge mode a missing file is only marked, so mergeAndDelete skips it from
                // then on. In plain mode, a missing file that is being loaded is reported as a
                // generic error.
                if (intent.getBooleanExtra("com.SolsaLix.goodapp.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, theFile);
                else if (theFile != null && theFile.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.SolsaLix.goodapp.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String theFile = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
                // Merge-mode errors are dropped, and the file is not marked, so a later
                // mergeAndDelete will try it again.
                if (!intent.getBooleanExtra("com.SolsaLix.goodapp.extra.MERGE_AND_DELETE", false) &&
                        theFile != null && theFile.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Unregisters the receivers first, then saves if dirty, then detaches this service's listeners
     * from the map.
     */
    @Override public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was reset above, so this save starts even if one for the same file is still
        // running. Its result comes after the saver receiver is gone and is not handled by this
        // instance.
        saveIfChanged();

        if (cache != null)
        {
            // detach the listeners from the map
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // Only this service's reference is dropped; a map placed in the static registry stays
        // there.
        cache = null;

        super.onDestroy();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service, and unlisted actions are ignored. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.SolsaLix.goodapp.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.SolsaLix.goodapp.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // or startLoader skips the request.
            String fn = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
            if ((fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0)
                fn = currentFile;

            // ONLY_IF_CHANGED makes the save depend on the dirty check. Without it, the map is
            // saved regardless, unless a save of the same file is already running.
            if (!intent.getBooleanExtra("com.SolsaLix.goodapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(fn);
        }
        else if (action.equals("com.SolsaLix.goodapp.AudioCache.action.LOAD_CACHE"))
        {
            String fn = intent.getStringExtra("com.SolsaLix.goodapp.extra.FILENAME");
            if ((fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0)
                fn = currentFile;

            startLoader(fn);
        }
        else if (action.equals("com.SolsaLix.goodapp.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.SolsaLix.goodapp.AudioCache.action.DOWNLOAD"))
        {
            // Passes OVERWRITE, AUTOPLAY and the autoplay PendingIntent straight to download();
            // the boolean result is discarded here.
            download(intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.SolsaLix.goodapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.SolsaLix.goodapp.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override public boolean onUnbind(Intent intent)
    {
        // returning true has onRebind called for later binds
        return true;
    }

    /**
     * Switches to another cache file; file must not be null, and selecting the current file does
     * nothing. With a current file set, its map is registered and saved, then the switch happens
     * without a merge. With no current file yet, the unnamed current map is merged into the new
     * one, so items added before any file was selected are kept.
     */
    public final void selectFile(String file)
    {
        if (file.length() > 0)
        {
            if (cache != null)
            {
                if (file.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0)
                {
                    // keep the current map registered and save it before switching
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                }
                else  // no current file: switch and merge the current map into the new one
                {
                    switchCache(file, true);
                    return;
                }
            }

            switchCache(file, false);
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached on disk (reported as
     * ALREADY_IN_CACHE with status READY), or when the downloader was started. Returns false with
     * no map, no URI or no connectivity. A started download gets status QUEUED, a freshly
     * generated path, an activeDownloads increment and the foreground notification, and it is
     * added to pendingDownloads so a repeat call returns early.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fromUri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // without overwrite, a file already in the cache is reported instead of downloaded again
            if (!overwrite && cache.isCached(fromUri))
            {
                String aPath = cache.getPath(fromUri);
                // A cached entry whose file is gone from disk falls through and is downloaded
                // again.
                if (new File(aPath).exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.SolsaLix.goodapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
                    i.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", aPath);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            // Without connectivity nothing is changed, the item keeps its previous status and the
            // call returns false.
            if (ConnectivityChecker.isAvailable())
            {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // make sure we can save it somewhere
                File dir = new File(cache.getDirectory());
                // Creates the cache directory and any missing parents; an existing directory is
                // left as it is.
                dir.mkdirs();

                // A new path is generated and stored even if the item had one before, and the
                // stored path is the one the downloader is told to write to.
                final String tempPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, tempPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
                i.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", cache.getPath(fromUri));
                i.putExtra("com.SolsaLix.goodapp.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver decides isCurrent from an extra of this same name on the
                // downloader's broadcasts.
                i.putExtra("com.SolsaLix.goodapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.SolsaLix.goodapp.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    i.putExtra("com.SolsaLix.goodapp.extra.AUTOPLAY_INTENT", autoplayIntent);

                i.putExtra("com.SolsaLix.goodapp.extra.OVERWRITE", false);

                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                i.putStringArrayListExtra("com.SolsaLix.goodapp.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                // The counter is raised and the service moved to the foreground before the
                // downloader starts, so the first end report already finds this download counted.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                startService(i);

                // track the download until the downloader reports back
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING in the current map.
     * Status and counters change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent i = new Intent("com.SolsaLix.goodapp.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
                i.putExtra("com.SolsaLix.goodapp.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.SolsaLix.goodapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Answers from hasItem, so any item the map knows counts, not only items flagged as
     * downloaded; false with no map.
     */
    public final boolean isDownloaded(String key)
    {
        if (cache != null)
            return cache.hasItem(key);

        return false;
    }

    public final boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);

        return false;
    }

    /**
     * An empty string with no map; otherwise whatever path the map stores for the key.
     */
    public final String getCachedPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);

        return "";
    }

    /**
     * Returns true for any cached key, whether or not a file was removed, and false with no map,
     * an empty key or an uncached item. With an existing file, the delete runs in the background
     * and the item is reset to not-downloaded and READY only on success. With a missing file it is
     * reset at once, and with an empty path nothing changes.
     */
    public final boolean deleteCache(String key)
    {
        if (cache != null && key != null && key.length() > 0)
        {
            if (cache.isCached(key))
            {
                String apath = cache.getPath(key);
                if (apath != null && apath.length() > 0)
                {
                    File f = new File(apath);
                    if (f.exists())
                    {
                        FileDeleteTask fdt = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback()
                                {
                                    @Override public final void onFinished(boolean success)
                                    {
                                        if (success)
                                        {
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(key, apath);
                                        }
                                        else
                                            broadcastDeleteError(key, getString(R.string.unable_to_delete_file, apath));
                                    }
                                });

                        fdt.execute(apath);
                        return true;
                    }

                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Asks the loader to load another cache file in merge mode; AudioCacheLoaderReceiver then
     * merges the current map into the loaded one and deletes the file. file must not be null.
     * Files marked by markNotFound, and the current file, are skipped.
     */
    public final void mergeAndDelete(String file)
    {
        if (file.length() > 0)
        {
            boolean justDelete = false;

            if (file.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    justDelete = prefs.getBoolean("notfound_" + file, false);
            }

            // No merge-and-delete on the current cache or on files already marked as not found
            if (!justDelete && !file.equals(currentFile))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.SolsaLix.goodapp.extra.FILENAME", file);
                i.putExtra("com.SolsaLix.goodapp.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * With no map, returns CacheItem.getDefault() rather than null.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null)
            return cache.getItem(key);

        return CacheItem.getDefault();
    }

    /**
     * These setters act on the current map only and are ignored while it is null, as after
     * onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setItemDownloaded(String key, boolean downloaded)
    {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }
}
