/*
 * Downloads one url to a file per queued intent on the IntentService worker thread. onStartCommand
 * runs on the main thread and records cancel times before the intent is queued, so a cancel can
 * stop a download that is already running; the worker checks those times before starting and after
 * each read. The body goes to a ".part" file beside the target and is renamed to the target only
 * after the whole body has been read. Every outcome is a local broadcast that echoes the request's
 * filename tag, uri and path.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH. The
 * CANCEL action is handled in onStartCommand, so it reaches a running download.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel times by uri. A download is cancelled when a cancel for its uri is not older than its
     * request (TIMESTAMP), so a cancel reaches both running and queued requests.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name labels the worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: a request stamped 1000 and a cancel stamped 1200 for its uri is cancelled,
        // while a later request stamped 1500 for the same uri downloads, since 1200 is older; a
        // cancel without TIMESTAMP uses the current time.
        if (intent != null
                && "com.example.oldiesmusicringtonesoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromURI = intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");
            if (fromURI != null) {
                cancelTimes.put(fromURI,
                        intent.getLongExtra("com.example.oldiesmusicringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // A cancel is also queued, so the service stops as usual once the worker is done. The
        // worker skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the worker as well and are skipped; every other intent is taken as
        // a download request.
        if (intent != null
                && !"com.example.oldiesmusicringtonesoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            download(intent);
        }
    }

    private void download(Intent intent) {
        final String fromURI = intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri with a time of 0
        // or more cancels it.
        final long timestamp = intent.getLongExtra("com.example.oldiesmusicringtonesoffline.extra.TIMESTAMP", 0);
        // Without OVERWRITE an existing target counts as downloaded and nothing is fetched.
        final boolean overwrite = intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.OVERWRITE", false);
        final String accept = intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.ACCEPT_HEADER");
        // Compared against the response's type after it has been cut to lower case without
        // parameters.
        final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.example.oldiesmusicringtonesoffline.extra.UNACCEPTABLE_MIME_TYPES");

        if (fromURI == null || fromURI.length() == 0 || toPath == null || toPath.length() == 0) {
            // The ERROR broadcast still echoes the request's extras, null where they are missing.
            broadcastError(intent, "Nothing to download");
            return;
        }
        // Checked before any network work, so a request queued behind a cancel does nothing.
        if (isCancelled(fromURI, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        final File target = new File(toPath);
        if (!overwrite && target.exists()) {
            // An existing file is reported like a fresh download, autoplay extras included.
            broadcastDownloaded(intent);
            return;
        }

        broadcast(intent, "DOWNLOADING");

        final File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A url whose connection is not an HttpURLConnection fails this cast with a
            // ClassCastException, which the RuntimeException catch reports as ERROR.
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any code but 200, including other 2xx codes, ends as an ERROR carrying the code and
            // message.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptable != null) {
                // Example: "Text/HTML; charset=UTF-8" becomes "text/html".
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // -1 when the server sends no length, and it goes out unchanged in PROGRESS.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk send a PROGRESS at once.
            long lastProgressTime = 0;
            boolean cancelled = false;
            // Creates missing folders of the target; the result is not checked, so a folder that
            // cannot be made shows up when the part file is opened and ends as ERROR.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after every read of up to 8192 bytes, so a cancel takes effect
                    // within one read.
                    if (isCancelled(fromURI, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // at most two progress broadcasts a second
                    final long now = System.currentTimeMillis();
                    // Example: with a chunk every 100 ms, the first chunk and then every fifth one
                    // send a PROGRESS.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.example.oldiesmusicringtonesoffline.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.oldiesmusicringtonesoffline.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // The streams are already closed by the try-with-resources, so the part file can
                // be deleted.
                partFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // renameTo does not replace an existing file on every platform, so an old target is
            // deleted first; either step failing becomes an IOException reported as ERROR.
            if ((target.exists() && !target.delete()) || !partFile.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // An error deletes the partial file before it is reported.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled, so a cancel sent with the request's own stamp reaches
        // it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    // a broadcast of the given kind with the tag, uri and path of the request
    private Intent result(Intent request, String kind) {
        // A request that lacked any of the three extras gives null for that extra in the
        // broadcast.
        Intent intent = new Intent("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI",
                request.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI"));
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH",
                request.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH"));
        return intent;
    }

    private void broadcast(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, kind));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = result(request, "DOWNLOADED");
        // AUTOPLAY and an AUTOPLAY_INTENT carried by the request are passed back, leaving the
        // receiver to act on them.
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY", false));
        final PendingIntent autoplayIntent =
                request.getParcelableExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
