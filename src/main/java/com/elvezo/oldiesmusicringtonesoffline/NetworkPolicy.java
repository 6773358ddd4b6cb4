/*
 * Answers the download, cache and auto-download questions from one constant: all three checks
 * return DOWNLOADS_ALLOWED, so changing it changes them together.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * The app's download policy. Tracks may be downloaded, kept in the cache and downloaded again
 * automatically when they were queued.
 */
public final class NetworkPolicy {

    private static final boolean DOWNLOADS_ALLOWED = true;

    private NetworkPolicy() {
    }

    /**
     * Whether the cache may download and delete files.
     */
    public static boolean isAllowed() {
        return DOWNLOADS_ALLOWED;
    }

    /**
     * Whether downloaded files may be used from the cache.
     */
    public static boolean isCacheAllowed() {
        return isAllowed();
    }

    /**
     * Whether queued downloads may start without the user asking again.
     */
    public static boolean isAutoDownloadAllowed() {
        return isAllowed();
    }
}
