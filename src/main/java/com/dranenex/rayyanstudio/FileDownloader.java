/*
 * Runs file downloads one request at a time on the IntentService worker and reports each stage as
 * a local broadcast carrying the request's own extras. onHandleIntent reads the request.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadManager.download with a ProgressNotifier, which turns callbacks into PROGRESS broadcasts
 * and tells the download when to stop. Cancels arrive through onStartCommand, which sets the
 * volatile cancelled flags on the service and on the current notifier. The fields fromUri and
 * timestamp hold the running request so a cancel can be matched against it. onCreate must run
 * first, because every broadcast uses the broadcastManager it sets.
 */
package com.dranenex.rayyanstudio;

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

    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL = "com.dranenex.sampledev.FileDownloader.action.CANCEL";
    public static final String NOTIFY_DOWNLOADING = "com.dranenex.sampledev.FileDownloader.broadcast.DOWNLOADING";
    public static final String NOTIFY_DOWNLOADED = "com.dranenex.sampledev.FileDownloader.broadcast.DOWNLOADED";
    public static final String NOTIFY_PROGRESS = "com.dranenex.sampledev.FileDownloader.broadcast.PROGRESS";
    public static final String NOTIFY_ERROR = "com.dranenex.sampledev.FileDownloader.broadcast.ERROR";
    public static final String NOTIFY_CANCELLED = "com.dranenex.sampledev.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "com.dranenex.sampledev.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.dranenex.sampledev.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.dranenex.sampledev.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dranenex.sampledev.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dranenex.sampledev.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dranenex.sampledev.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dranenex.sampledev.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.dranenex.sampledev.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dranenex.sampledev.extra.TOTAL_BYTES";
    /**
     * URI and timestamp of the request being handled. They are written in onHandleIntent and read
     * by onStartCommand to decide whether a cancel applies to this request.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy and never cleared in this class. Once true,
     * onHandleIntent reports CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Notifier of the latest download, replaced on each download so a cancel reaches the current
     * one; null until the first download starts.
     */
    ProgressNotifier progressNotifier;

    /**
     * Returns the target file on success, or when the file already exists and overwrite is false.
     * Returns null when an argument is missing or an IOException occurs, in which case ERROR has
     * already been broadcast. An unguessable file name throws IllegalArgumentException to the
     * caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File to = new File(toPath);
        // When toPath is an existing directory, the file name comes from the URI: a URI ending in
        // /files/report.pdf gives report.pdf inside that directory.
        if (to.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            to = new File(to, filename);
        }

        // An existing file counts as done, with no network access and no DOWNLOADING broadcast.
        if (!overwrite && to.exists())
            return to;

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failure to acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toFullPath = to.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction(NOTIFY_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first, so the EXTRA_FROM_URI and EXTRA_TO_PATH put
            // afterwards replace its values; TO_PATH then holds the resolved absolute file path
            // rather than a directory.
            if (originalIntent != null)
                downloading.putExtras(originalIntent.getExtras());
            downloading.putExtra(EXTRA_FROM_URI, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, toFullPath);
            broadcastManager.sendBroadcast(downloading);
            // Stored in the field before the transfer starts, so onStartCommand and onDestroy can
            // flag it while the download runs.
            progressNotifier = new ProgressNotifier(fromUri, new Intent(originalIntent));
            // The file is returned whenever download comes back without an IOException, including
            // when the notifier stopped it. That is why onHandleIntent checks cancelled before it
            // reports success.
            DownloadManager.download(fromUri, to, acceptHeader, unacceptableMimeTypes, progressNotifier);
            return to;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on every exit path, including the IOException path and exceptions that escape
            // the catch.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /**
     * Bridges DownloadManager's listener callbacks to the service. It keeps the total size,
     * broadcasts progress, and carries its own cancelled flag, which onStartCommand and onDestroy
     * set directly.
     */
    final class ProgressNotifier implements DownloadManager.DownloadListener {
        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB.
        @Override
        public final int getProgressInterval() {
            // With a total of 100 MB, 5% is 5 MB, which beats 2 MB, so the interval is 5 MB. With
            // 10 MB, 5% is 512 KB, so 2 MB wins. Before setTotalBytes, or with a non-positive
            // total, the interval is 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast. The service's flag also holds a
            // cancel that came before this notifier was made.
            if (FileDownloader.this.cancelled) cancelled = true;
            if (!cancelled) {
                FileDownloader.this.updateProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        /**
         * Set from onStartCommand and onDestroy while onProgress reads it, hence volatile.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
    }

    /**
     * The request's extras go in first, so the URI and byte counts put afterwards replace any
     * same-named values.
     */
    private void updateProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent progress = new Intent();
        progress.setAction(NOTIFY_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            progress.putExtras(originalIntent.getExtras());
        progress.putExtra(EXTRA_FROM_URI, fromUri);
        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progress);
    }

    /**
     * Sends ERROR with the request's extras plus the source URI and the message; from may be null
     * when the request lacked a URI.
     */
    private void broadcastError(String from, String message, Intent originalIntent) {
        Intent error = new Intent();
        error.setAction(NOTIFY_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            error.putExtras(originalIntent);
        error.putExtra(EXTRA_FROM_URI, from);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelled = new Intent();
        cancelled.setAction(NOTIFY_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            cancelled.putExtras(originalIntent);
        cancelled.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running notifier, so a download in progress stops at its
        // next progress callback.
        cancelled = true;
        if (progressNotifier != null)
            progressNotifier.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; queued here it is no download to report on.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields so onStartCommand can match a cancel against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true and an existing file is downloaded
        // again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Checked here as well, so missing parameters produce an ERROR broadcast instead of the
        // silent null that downloadFile returns.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success, because a stopped download still returns its file, and that file
        // must not be reported as DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means downloadFile already broadcast an error, so nothing more is sent.
        if (downloaded != null) {
            String toFullPath = downloaded.getAbsolutePath();

            Intent downloaded_ = new Intent();
            downloaded_.setAction(NOTIFY_DOWNLOADED);
            downloaded_.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloaded_.putExtras(intent.getExtras());
            downloaded_.putExtra(EXTRA_FROM_URI, fromUri);
            downloaded_.putExtra(EXTRA_TO_PATH, toFullPath);
            broadcastManager.sendBroadcast(downloaded_);
        }
    }

    /**
     * Handles a cancel before the intent is queued, so it takes effect without waiting behind the
     * running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download does not apply to it.
                boolean timestampOk = true;
                // A cancel stamped 100 against a current request stamped 200 is ignored. A zero on
                // either side turns the check off.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    timestampOk = false;

                // A cancel with no URI stops whatever is running. A cancel with a URI must equal
                // the current request's URI and pass the timestamp check, and an empty URI never
                // matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressNotifier != null)
                        progressNotifier.cancelled = true;
                    // Reports the running request's URI, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent returns on it at
        // once.
        return super.onStartCommand(intent, flags, startId);
    }
}
