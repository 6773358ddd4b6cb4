/*
 * In-memory cache index keyed by uri, holding one CacheItem (path, status, downloaded flag,
 * progress) per uri. Setters create a record on first use through put, while getters never add
 * records and fall back to empty values. setStatus notifies statusListener after releasing the
 * lock, so a listener can call back into the map. toJson and fromJson give the persisted form that
 * AudioCacheSaver writes and AudioCacheLoader reads, and mergeFrom combines two maps.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps uris to their cache records. The methods are synchronized, since the service changes the
 * map on the main thread while workers read it.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file was deleted.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * A map that stands for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * No method of this class calls it; the constructor stores it and fromJson passes null.
     */
    public DeleteListener deleteListener;
    /**
     * Public and written without locking. setStatus copies it into a local once, so a concurrent
     * reassignment cannot change it between the null check and the call.
     */
    public CacheBinding.ItemStatusListener statusListener;

    /**
     * A LinkedHashMap keeps insertion order, so toJson writes records in the order their uris were
     * first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns the record of the uri, or an empty one when the uri is unknown.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback record is not added to the map, so changing it has no effect on the map;
        // use the setters instead.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the uri's download is complete.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * Returns the local path of the uri, or "" when it has none.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        // A null path is stored as "", which matches what getPath returns for unknown uris.
        put(uri).path = path != null ? path : "";
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Sets the status and tells the status listener when it changed.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = put(uri);
            // An unchanged status returns early, so listeners hear only real changes. For a new
            // uri the record has already been created by put by this point.
            if (item.status == status) return;
            item.status = status;
        }
        // The listener runs after the lock is released, so a slow or re-entrant listener does not
        // block other threads using the map.
        CacheBinding.ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onItemStatusChanged(uri, status);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        put(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        put(uri).progress = progress;
    }

    /**
     * The folder of the downloaded files: "audio_cache" in the temporary-files folder, which
     * Android sets to the app's cache directory.
     */
    public String getDirectory() {
        // The path is only computed; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Returns the local path for the uri in getDirectory(): the hash of the uri, then the last
     * segment of its path with only safe characters kept.
     */
    public String createPath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Copies the records of the other map into this one. A downloaded record here is kept when the
     * other map's record for the same uri is not downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's records are copied under its lock first, and the copies are applied
        // under this lock afterwards. Because both monitors are never held together, two maps
        // merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Trace: if mine is downloaded and the other's record is not, mine is kept. In
                // every other case the other's copy replaces mine. Merged changes do not notify
                // statusListener.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the records as {uri: {path, status, downloaded, progress}}.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("path", item.path);
            // The status is stored by enum name, so renaming a Status constant makes older files
            // fail to load in fromJson.
            record.put("status", item.status.name());
            record.put("downloaded", item.downloaded);
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }
        return json;
    }

    /**
     * Reads a map written by toJson. The new map has no listeners.
     */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            // getJSONObject throws JSONException when a value is not an object, which aborts the
            // whole read.
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.path = record.optString("path", "");
            // A missing status reads as NONE. An unknown name makes valueOf throw
            // IllegalArgumentException, which AudioCacheLoader and AudioCacheUpdater catch.
            item.status = CacheItem.Status.valueOf(record.optString("status", "NONE"));
            item.downloaded = record.optBoolean("downloaded", false);
            item.progress = record.optInt("progress", 0);
            map.items.put(uri, item);
        }
        return map;
    }

    // returns the record of the uri, adding an empty one when the uri is unknown
    private CacheItem put(String uri) {
        // This method does not lock. Every caller already holds this map's monitor.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }
}
