/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage as a local broadcast carrying the request's own extras. onHandleIntent reads the
 * request, downloadFile does the transfer under a wifi lock, and a nested progress listener
 * reports bytes and hands the cancel flag back to the downloader. A CANCEL intent is matched in
 * onStartCommand, on the main thread, against the URI and timestamp of the running request. The
 * worker stores those in volatile fields, and the two threads share the cancelled flag and the
 * current listener.
 */
package com.SolsaLix.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast path can use
     * it.
     */
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;
    /**
     * Written from onStartCommand or onDestroy on the main thread and read by the worker, hence
     * volatile; once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and URI of the request the worker last started, read by onStartCommand to decide
     * whether a CANCEL applies to it.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null on missing arguments or on an IOException, after an ERROR broadcast. If no file name
     * can be guessed, it throws instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name that URLUtil guesses from the URI.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is kept and returned as is, and onHandleIntent then reports it as
        // DOWNLOADED without any transfer.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Get a wifi lock so that we don't lose connection while downloading
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            // Try to acquire wifi lock
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // Continue the download without the lock
                    e.printStackTrace();
                }
            }

            try {
                String targetPath = file.getAbsolutePath();
                Intent intent = new Intent();
                // Announces the start with the resolved absolute path, which may include the
                // guessed file name.
                intent.setAction("com.SolsaLix.goodapp.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", targetPath);
                broadcastManager.sendBroadcast(intent);

                // Kept in a field so that cancel and onDestroy can flag the listener while the
                // download is running; a cancel that came before it is taken over.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                progressListener.cancelled = cancelled;
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            }
            catch (IOException e) {
                e.printStackTrace();
                // The error is broadcast here and null is returned, so onHandleIntent sends no
                // DOWNLOADED for this request.
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            }
        }
        finally {

            // Release wifi lock if necessary
            if (lock != null && lock.isHeld()) {
                // Released only when held, since acquire may have thrown or been skipped.
                lock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.SolsaLix.goodapp.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // This overload copies the extras of the given intent.
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.SolsaLix.goodapp.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.SolsaLix.goodapp.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so an in-flight download sees
        // cancellation at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if ("com.SolsaLix.goodapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download so that a CANCEL arriving on the main thread can be matched
        // against this request.
        fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.SolsaLix.goodapp.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.SolsaLix.goodapp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.SolsaLix.goodapp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.SolsaLix.goodapp.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.SolsaLix.goodapp.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                                 intent);
        // Cancellation overrides both outcomes: after a returned file or an ERROR broadcast, only
        // CANCELLED follows.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            String targetPath = file.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.SolsaLix.goodapp.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.SolsaLix.goodapp.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            if (action != null) {

                if (action.equals("com.SolsaLix.goodapp.FileDownloader.action.CANCEL")) {

                    String fromUri = intent.getStringExtra("com.SolsaLix.goodapp.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.SolsaLix.goodapp.extra.TIMESTAMP", 0);
                    // A zero on either side skips the check; otherwise the cancel must be no older
                    // than the running request. For example, a cancel stamped 900 is ignored
                    // against a request stamped 1000.
                    boolean timestampMatches = true;
                    if (timestamp != 0 && this.timestamp != 0) {
                        timestampMatches = timestamp >= this.timestamp;
                    }

                    // && binds tighter than ||, so a cancel with no URI stops whatever is running
                    // regardless of timestamp. An empty URI never matches.
                    if (fromUri == null ||
                            (fromUri.length() > 0 && fromUri.equals(this.fromUri)) &&
                                    timestampMatches) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the URI of the running request, not the one in the cancel
                        // intent, which may be null.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, CANCEL included, is still handed to the IntentService queue, so the service
        // stops once the queue is empty; onHandleIntent skips a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created per download by downloadFile; its cancelled field is set from the main thread
     * through progressListener and returned to the downloader on each progress call.
     */
    private final class DownloadProgressListener implements Downloader.ProgressListener {

        private long totalBytes;
        boolean cancelled;
        private String fromUri;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private Intent originalIntent;

        @Override
        public final int getThreshold() {
            // The threshold is the larger of 2 MiB and 5% of the total. For 104,857,600 bytes, 5%
            // is 5,242,880, which wins; for 10 MiB, 5% is 524,288, so 2,097,152 is used. Before
            // any total is set, it is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // After a cancel, no PROGRESS is sent, but true is still returned to the downloader.
            if (!cancelled) {

                Intent intent = new Intent();
                intent.setAction("com.SolsaLix.goodapp.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.SolsaLix.goodapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.SolsaLix.goodapp.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.SolsaLix.goodapp.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds getThreshold and the TOTAL_BYTES extra of every later PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }
    }

}
