/*
 * Declares the operations a bound client can run on cached items, each keyed by the item's uri,
 * and a listener that is told the new status of an item by its uri; the implementation decides
 * which thread calls the listener.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheBinding {

    /**
     * Told whenever the status of a cached item changes.
     */
    interface ItemStatusListener {
        void onItemStatusChanged(String uri, CacheItem.Status status);
    }

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemDownloaded(String uri, boolean downloaded);

    void setItemProgress(String uri, int progress);

    void setCurrentFilename(String filename);

    String getItemPath(String uri);
}
