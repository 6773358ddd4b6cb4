/*
 * Works in doInBackground on the single uri passed to execute. For http(s) the header probe runs
 * first, and only when it yields nothing and the task is not cancelled does a
 * MediaMetadataRetriever read the media. The retriever is released in every case.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Reads a stream's own metadata: for an http(s) uri first the ICY headers that a stream server
 * sends (icy-name as the extra text, icy-br as the bitrate in kbps, and online set since the
 * server answered), otherwise the tags and bitrate of the media itself. Null when there is none.
 */
public class StreamLoadTask extends TrackInfoTask<String> {

    public StreamLoadTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
        TrackMetadata metadata = remote ? readIcyHeaders(uri) : null;
        if (metadata != null || isCancelled()) {
            return metadata;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                // The map form of setDataSource is used for network uris; the empty map adds no
                // request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private static TrackMetadata readIcyHeaders(String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getHeaderField connects and sends the request, so the timeouts set above apply to
            // it.
            String name = connection.getHeaderField("icy-name");
            String bitrate = connection.getHeaderField("icy-br");
            if (name == null && bitrate == null) {
                return null;
            }
            TrackMetadata metadata = new TrackMetadata(name);
            metadata.online = 1;
            if (bitrate != null) {
                // A non-numeric icy-br throws NumberFormatException, which is caught below, so the
                // whole result becomes null even when icy-name was present.
                metadata.bitrate = Integer.parseInt(bitrate.trim());
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
