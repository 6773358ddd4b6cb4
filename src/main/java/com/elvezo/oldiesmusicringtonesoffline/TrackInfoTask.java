/*
 * Subclasses supply doInBackground for their Params type and share the callback delivery, the tag
 * reader and the release helper declared here. AsyncTask skips onPostExecute for a cancelled task,
 * which is why a cancelled task reports nothing.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info loaders: loads a track's metadata in the background and hands it, or
 * null when there is none, to its callback on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * Connect and read timeout of the network loads.
     */
    static final int TIMEOUT_MILLIS = 10000;

    /**
     * Set once in the constructor and called once, from onPostExecute on the main thread.
     */
    private final TrackInfoTaskCallback callback;

    TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result is passed on unchanged.
        callback.onTrackInfoLoadComplete(metadata);
    }

    /**
     * Reads the artist, title, album and year tags (as the extra text, joined by " - ") and the
     * bitrate from a retriever whose data source is set. Null when it finds none of them.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        StringBuilder extra = new StringBuilder();
        for (int key : keys) {
            String tag = retriever.extractMetadata(key);
            // Blank tags are skipped so no empty segment appears between separators: artist A, an
            // empty title and album B give A - B.
            if (tag != null && tag.trim().length() > 0) {
                extra.append(extra.length() > 0 ? " - " : "").append(tag.trim());
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Null only when there is neither text nor a bitrate; a bitrate alone gives an empty
        // extra.
        if (extra.length() == 0 && bitrate == null) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(extra.toString());
        if (bitrate != null) {
            // The retriever gives bits per second.
            metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed so a cleanup in a finally block cannot
            // replace the result or the original exception.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
