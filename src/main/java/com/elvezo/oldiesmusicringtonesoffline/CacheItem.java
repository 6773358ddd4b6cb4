/*
 * Holds the mutable record of one cached uri: its local path, whether the file is complete, its
 * status and a progress value. empty gives the default record and copy gives an independent record
 * with the same four values.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * The cache record of one uri: where its file goes, whether it is there, and its status.
 */
public class CacheItem {

    /**
     * Download and playback states of a cached item.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
    }

    public boolean downloaded;              // the file at path holds the whole download
    public Status status = Status.NONE;
    public String path = "";                // local file of the item
    public int progress;                    // playback position

    /**
     * Returns a new record with no file and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a copy of this record.
     */
    CacheItem copy() {
        // The copy shares only the path string, which is immutable, so changing either record
        // leaves the other as it was.
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
