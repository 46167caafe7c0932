/*
 * Runs queued file downloads on the IntentService worker thread and reports each job through local
 * broadcasts. A DOWNLOADING broadcast is sent before fetching, PROGRESS broadcasts come from the
 * listener, and the job ends with DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the job
 * extras, and download resolves the target file, holds a Wi-Fi lock and passes the work to
 * FileFetcher with a DownloadListener. Cancel requests arrive in onStartCommand on the main thread
 * and set the shared cancelled flag plus the listener's flag. The fetcher then stops once
 * onProgress returns true.
 */
package com.dalvitix.dev16.greekaudiobible;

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

public class FileDownloader extends IntentService
{
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADED = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.ERROR";

    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FROM_URI = "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvitix.dev16.greekaudiobible.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.dalvitix.dev16.greekaudiobible.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev16.greekaudiobible.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev16.greekaudiobible.extra.PROGRESS_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev16.greekaudiobible.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev16.greekaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE";

    private static final String EXTRA_OVERWRITE = "com.dalvitix.dev16.greekaudiobible.extra.OVERWRITE";

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * currentTimestamp and currentUri identify the job now being processed so that onStartCommand
     * can match cancel requests against it.
     */
    private volatile long currentTimestamp;
    private volatile String currentUri;

    /**
     * Replaced for each download; both cancel paths set its own flag, which FileFetcher sees
     * through the return value of onProgress.
     */
    DownloadListener progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags cancellation so that a fetch still running stops at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // a cancel request older than the current download does not apply to it
                boolean isSameCurrent = true;
                // A zero on either side skips the check; otherwise a cancel stamped 100 arriving
                // while job 200 runs is treated as stale and ignored.
                if (timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp)
                    isSameCurrent = false;

                // A null URI cancels whatever is running; a non-empty URI must equal currentUri
                // and must not be stale; an empty string cancels nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && isSameCurrent))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // Reports currentUri, not the URI in the cancel request, and attaches the
                    // cancel intent's extras.
                    sendCancelled(currentUri, intent);

                    // stopSelf() without a start id asks the whole service to stop, not just this
                    // request.
                    stopSelf();
                }
            }
        }
        // IntentService still queues the cancel intent, which onHandleIntent later discards.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // cancel requests are handled in onStartCommand and are not download jobs
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // Stored before validation so that the error and cancel broadcasts and onStartCommand can
        // refer to this job.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toDirectory = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || toDirectory == null)
        {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
        else
        {
            File file = download(currentUri, toDirectory, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a fetch that returns after cancellation reports
            // CANCELLED. A null file otherwise means download has already sent an ERROR.
            if (cancelled)
            {
                sendCancelled(currentUri, intent);
            }
            else if (file != null)
            {
                sendPathResponse(currentUri, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * toPath may name a directory or a file. Returns the target file after a completed fetch, or
     * at once when the file exists and overwrite is false. Returns null after an IOException.
     */
    private File download(final String fromUri, String toPath, String acceptHeader, Collection<String> unsupportedMimeTypes, boolean overwrite, Intent srcIntent)
    {
        File localFile = null;

        if (fromUri != null && toPath != null)
        {
            File file = new File(toPath);
            if (file.isDirectory())
            {
                // Derives the name from the URL, e.g. a URL ending in john.mp3 gives john.mp3. The
                // IllegalArgumentException below is not caught here, so it leaves onHandleIntent.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                file = new File(file, filename);
            }

            // Reuses the existing file without fetching or sending DOWNLOADING; onHandleIntent
            // still broadcasts DOWNLOADED.
            if (!overwrite && file.exists())
                return file;

            // Keeps the Wi-Fi radio active for the transfer; the finally block releases it on
            // every exit from the try.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try
            {
                // request the WifiLock
                if (wifiLock != null)
                {
                    // disable reference counting so a single release frees the lock
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException wifiLockExc)
                    {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        wifiLockExc.printStackTrace();
                    }
                }

                // downloading started
                String toUri = file.getAbsolutePath();
                Intent outintent = new Intent();
                outintent.setAction(ACTION_DOWNLOADING);
                outintent.addCategory(Intent.CATEGORY_DEFAULT);

                if (srcIntent != null)
                    outintent.putExtras(srcIntent.getExtras());

                // Set after copying the request extras, so these values replace any same-named
                // keys from the request.
                outintent.putExtra(EXTRA_FROM_URI, fromUri);
                outintent.putExtra(EXTRA_TO_PATH, toUri);

                broadcastManager.sendBroadcast(outintent);

                // The listener gets its own copy of the request intent for its extras. It is
                // stored in the field before fetching so that the cancel paths can reach it.
                progressListener = new DownloadListener(fromUri, new Intent(srcIntent));
                FileFetcher.fetch(fromUri, file, acceptHeader, unsupportedMimeTypes, progressListener);
                // Reached even when the fetch stopped because of cancellation, which is why
                // onHandleIntent checks cancelled first.
                localFile = file;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), srcIntent);
            }
            finally
            {
                // release the WifiLock
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return localFile;
    }

    // send broadcast to clients
    private void sendCancelled(String fromUri, Intent origIntent)
    {
        // Used both by onStartCommand with the cancel intent and by onHandleIntent with the job
        // intent. EXTRA_FROM_URI overrides the copied value.
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (origIntent != null && origIntent.getExtras() != null)
            intent.putExtras(origIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_TO_PATH is replaced with the absolute path of the written file, so receivers get the
     * file rather than the directory that was requested.
     */
    private void sendPathResponse(String fromUri, String filePath, Intent origIntent)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (origIntent != null)
            intent.putExtras(origIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fromUri is null when the job arrived without a source URI.
     */
    private void sendError(String fromUri, String errorMessage, Intent origIntent)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (origIntent != null && origIntent.getExtras() != null)
            intent.putExtras(origIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts and uses its own cancelled flag to ask
     * the fetcher to stop.
     */
    private final class DownloadListener implements FileFetcher.ProgressListener
    {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        boolean cancelled;

        DownloadListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long bytes)
        {
            // Also reported as EXTRA_TOTAL_BYTES in every PROGRESS broadcast.
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes)
        {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled)
            {
                // if still going (not cancelled), send a broadcast for the progress
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.intent != null)
                    intent.putExtras(this.intent.getExtras());

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            // return whether or not to cancel this file fetching
            return cancelled;
        }
    }
}
