/*
 * Tracks the download and cache state of audio files by URI, keeps one AudioCacheMap per named
 * cache file and has other services do the work. Saving, loading, downloading and updating are
 * started as separate services through intents. Their results come back as local broadcasts to
 * four inner receivers, which update the live map, relay events under AudioCache broadcast actions
 * and trigger follow-up work, such as a deferred load after a save or a save after the last
 * download. All of it shares currentFilename, cacheMap, the static cacheMaps registry, the
 * savingFilename and loadingFilename guards, and the pendingDownloads and activeDownloads
 * bookkeeping that also decides when the service leaves the foreground. onCreate must run first,
 * because it creates localBroadcastManager, which every broadcast helper uses, and registers the
 * receivers.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download service implementation.
 */

public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Name of the cache file the live cacheMap belongs to, empty until a switch sets it. Download
     * intents are tagged with it, and the downloader receiver compares that tag with it to decide
     * whether an event concerns the live map.
     */
    private String currentFilename = "";
    /**
     * A load to run once the save in flight ends. Each save outcome (saved, cancelled or error)
     * starts it and then clears it, and the loader receiver clears it when that same file finishes
     * loading as the current one.
     */
    private String pendingFilename = "";

    private String savingFilename;          // current saving operation
    private long lastSaveTime;              // start time of the last completed save
    private long saveStartTime;             // start time of the save in flight
    /**
     * Set from System.currentTimeMillis by touchChangeTime; isChanged compares it with
     * lastSaveTime, so both must come from the same clock.
     */
    private long lastChangeTime;            // time of last change

    /**
     * Guards against starting a second load of the same file: loadFile returns early while this
     * names the file, and the loader's cancel and error outcomes are only acted on when they name
     * it.
     */
    private String loadingFilename;         // current loading operation

    /**
     * Null whenever empty, because removePendingDownload drops the set after its last removal;
     * isPending therefore checks for null first. As a set it holds each URI once, so a URI is
     * never counted twice.
     */
    private Set<String> pendingDownloads;   // link URLs from downloads in progress
    /**
     * Raised once by each counted download call and lowered by finishDownload; when it reaches
     * zero the service saves a changed map and leaves the foreground. It is clamped at zero, so
     * surplus finish calls cannot drive it negative.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update rebuilds the same notification and, with
     * only-alert-once set, does not alert again.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, it receives every item status change after the local STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheBinding.ItemStatusListener externalListener;

    /**
     * Static registry from cache filename to map, so it outlives a single service instance. It is
     * created on the first put. switchCache reuses a registered map instead of loading it again,
     * and startSaver registers the map right before starting the saver, whose intent carries only
     * the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null until onCreate, and every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    //==============================================================================================
    // Helper classes

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the saver's outcomes, acting only when the broadcast names the file in
         * savingFilename, so results of a save that is no longer tracked are ignored. Each of the
         * three outcomes clears savingFilename, which lets a new save of that file start, and then
         * starts any deferred load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Runs before the guard is cleared. lastSaveTime becomes the start time of
                    // this save, so isChanged keeps reporting any change made while the save ran.
                    touchSaveTime();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // if there is a pending file load, do it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile also clears pendingFilename when it matches; clearing it again
                        // here covers the case where loadFile returned early because that file was
                        // already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime untouched, so the map still counts as
                    // changed and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // if there is a pending file load, do it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The error broadcast carries no filename, only an empty FILE extra; as with a
                    // cancel, the change flag stays set.
                    broadcastError();
                    savingFilename = "";

                    // if there is a pending file load, do it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the loader's outcomes in two modes, chosen by the MERGE_AND_DELETE extra. Merge mode
     * comes from loadCache and folds another file's map into the live one. Plain mode comes from
     * loadFile and installs the loaded map when its file is still the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    final boolean doMerge =
                        intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.MERGE_AND_DELETE", false);

                    if (doMerge) {
                        // mergeCache returns false when the file is the current one or when no map
                        // is registered under its name; in that case nothing is broadcast and the
                        // change time is not touched.
                        final boolean success = mergeCache(filename);
                        if (success) {
                            touchChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // only use the loaded cache if it's still the current one
                        if (filename.equals(currentFilename)) {
                            // switchCache takes whatever map is registered under this filename. If
                            // that is a different object from the live map, the live map's entries
                            // are merged into it and it becomes live; if it is the live map
                            // itself, nothing is merged.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            // Marks the map as changed, so the next saveIfChanged writes the
                            // freshly installed map back to its file.
                            touchChangeTime();
                            broadcastLoaded(filename);
                            // Clears the guard so a later loadFile of this file is not skipped.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                final boolean doMerge =
                        intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.MERGE_AND_DELETE", false);

                // A missing file in merge mode is recorded in preferences, so loadCache will not
                // ask for it again; no error is broadcast, because merge loads run in the
                // background.
                if (doMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Plain-mode misses are reported only for the load being tracked, so a stale
                    // miss for an earlier file stays silent.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

                final boolean doMerge =
                        intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.MERGE_AND_DELETE", false);

                // Errors in merge mode are dropped without a broadcast; only a tracked plain load
                // reports an error.
                if (!doMerge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. An event is applied to the live map when it is tagged with
     * the current cache filename, or when the live map already knows the URI even though the tag
     * names another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFilename =
                    intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFilename is "a" and the service then
            // switches to "b". Its events arrive tagged "a", so they update the live map only if
            // the map for "b" contains the URI.
            final boolean isForCurrentCacheMap =
                    cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isForCurrentCacheMap || cacheMap.contains(fromURI)) {
                        final String toPath =
                                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH");
                        // The URI is also added to pendingDownloads; being a set, it ignores a URI
                        // already there from download.
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }

            if ("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isForCurrentCacheMap || cacheMap.contains(fromURI)) {
                        final String toPath =
                                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH");
                        // Both the downloaded flag and the status are set, so isCached and
                        // getStatus agree afterwards.
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean notify = false;
                        final boolean doAutoplay =
                                intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired once the file is on disk; a
                        // cancelled PendingIntent is ignored.
                        if (doAutoplay) {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Decided before removePendingDownload, because isPending turns false once
                        // the URI is removed and the counted download would then never be
                        // released.
                        if (isForCurrentCacheMap || isPending(fromURI))
                            notify = true;
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        // Runs after the DOWNLOADED broadcast, so listeners hear about the file
                        // before saveIfChanged starts and the notification goes away.
                        if (notify) finishDownload();
                    }
                    // For a download tagged with another cache file, the updater is told to record
                    // it in that file's own cache; this happens even when the live map also knew
                    // the URI.
                    if (!isForCurrentCacheMap) {
                        final String toPath =
                                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH");
                        sendSetDownloaded(cacheFilename, fromURI, toPath, intent);
                    }
                }
            }

            if ("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isForCurrentCacheMap || cacheMap.contains(fromURI)) {
                        final long progressBytes =
                                intent.getLongExtra("com.example.oldiesmusicringtonesoffline.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                                intent.getLongExtra("com.example.oldiesmusicringtonesoffline.extra.TOTAL_BYTES", 0);

                        final String toPath =
                                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH");

                        final String title =
                                toPath != null ? getFileName(toPath) : "";

                        // Casting to int wraps byte counts above Integer.MAX_VALUE. With both
                        // values zero the bar shows no progress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification started in download, so
                        // progress replaces that notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel only updates the status and releases the counted download; no AudioCache
            // broadcast is sent from here.
            if ("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isForCurrentCacheMap || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

                        if (isForCurrentCacheMap || isPending(fromURI)) {
                            removePendingDownload(fromURI);
                            finishDownload();
                        }
                    }
                }
            }

            if ("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isForCurrentCacheMap || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

                        final String message =
                                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is relayed in the FILE extra of an
                        // AudioCache ERROR broadcast; otherwise broadcastError sends the error
                        // with an empty FILE extra.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // As with cancel, the active count is lowered only for the current map or
                        // for a URI this service is still tracking.
                        if (isForCurrentCacheMap || isPending(fromURI)) {
                            removePendingDownload(fromURI);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    // tells the updater that a download for a cache file other than the current one has finished
    private void sendSetDownloaded(String filename, String uri, String path, Intent origIntent) {
        // Returns without starting the updater when the cache filename, URI or path is null or
        // empty.
        if (filename == null || filename.isEmpty()) return;
        if (uri == null || uri.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent updateIntent =
                new Intent("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                        AudioCacheUpdater.class);

        if (origIntent != null) {
            // All extras of the downloader broadcast are copied first, so the autoplay flag and
            // PendingIntent reach the updater. The three puts after it then set the filename, KEY
            // and PATH explicitly.
            updateIntent.putExtras(origIntent.getExtras());
        }
        updateIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.KEY", uri);
        updateIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.PATH", path);

        // Started as a foreground service so it may run from the background on Android 8 and
        // later; the updater then has to call startForeground itself.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Handles the updater's results for downloads that belong to other cache files; the URI comes
     * in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    final String path =
                            intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.PATH");
                    final boolean doAutoplay =
                            intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY", false);
                    // Fires the autoplay PendingIntent that was carried to the updater through the
                    // copied extras.
                    if (doAutoplay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Both branches relay the download; only a URI still tracked here also
                    // releases the active count, which can bring the service out of the
                    // foreground.
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    // Cancel and error only release a counted download; neither is relayed to
                    // listeners.
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }

            } else if ("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    //==============================================================================================
    // Event listeners

    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                // Relays the result of a deletion carried out by the map: success as a DELETED
                // broadcast, failure as an error whose message names the path.
                @Override
                public void onFileDeleted(final String uri, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The initializer can use deleteListener because fields are initialized in source order. The
     * status listener is attached in onCreate; switchCache and mergeCache replace this map, and
     * onDestroy sets it to null, which is why the public methods check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change of a map it is attached to updates the change time, so the next
     * saveIfChanged writes the map. The change is then broadcast with the status name and URI, and
     * finally passed to externalListener.
     */
    private CacheBinding.ItemStatusListener statusListener =
            new CacheBinding.ItemStatusListener() {
                @Override
                public void onItemStatusChanged(String uri, CacheItem.Status status) {
                    touchChangeTime();
                    Intent intent = new Intent();
                    intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.STATUS", status.name());
                    intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(intent);
                    if (externalListener != null) {
                        externalListener.onItemStatusChanged(uri, status);
                    }
                }
            };

    //==============================================================================================
    // Helper methods

    private NotificationCompat.Builder getNotificationBuilder() {
        // Channel id "audio_cache" must match the channel created in onCreate on Android 8 and
        // later, or the notification is not shown there. Ongoing keeps it from being swiped away
        // while downloads run.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Runs when the last download ends and in onDestroy. It does nothing when currentFilename is
     * empty, and it is skipped when a save of the same file is in flight, which leaves the change
     * flag set for a later call.
     */
    private void saveIfChanged() {
        // save the current cache map, if it changed since the last save
        if (isChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void touchChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void touchSaveTime() {
        // The save holds the map as it was when it started, so a change made while it ran still
        // counts as unsaved.
        lastSaveTime = saveStartTime;
    }

    /**
     * Example: a save starts at t=100, an item changes at t=150 and the save completes, so
     * lastSaveTime is 100, which is less than 150, and the map still counts as changed.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns null for a null or empty filename, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * A null map removes the entry and an empty filename is ignored. Since ConcurrentHashMap
     * accepts neither null keys nor null values, these branches keep nulls out of it.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Called once for each counted download on every way it ends. At zero it saves a changed map
     * and calls stopForeground(true), which also removes the download notification. Example: two
     * downloads bring the count to 2, one finishes and leaves 1, the other fails and leaves 0.
     */
    private void finishDownload() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            // cancel the download notification
            stopForeground(true);
        }

    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Setting the set to null after the last removal restores the empty state that isPending and
     * addPendingDownload expect.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null
                && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Static, so the loader receiver can call it with the outer service. The flag is written under
     * "notfound_" plus the filename in a private preferences file named after this class, the same
     * key loadCache reads. apply writes it asynchronously, and nothing in this class clears it.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences =
                    context.getSharedPreferences(
                            AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor =
                        sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // returns the last segment of a path
    private static String getFileName(String path) {
        if (path == null) return "";

        String filename = "";

        // Backslash is tried only when there is no forward slash. For example,
        // "/sdcard/music/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", "song" is returned
        // whole, and "dir/" gives an empty string.
        int separatorIndex = path.lastIndexOf("/");
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf("\\");
        }
        if (separatorIndex >= 0) {
            filename = path.substring(separatorIndex + 1);
        } else {
            filename = path;
        }

        return filename;
    }

    //==============================================================================================
    // Start methods for local worker classes

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Empty filenames and null maps are ignored, so a save is only ever started for a named
        // file.
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                // don't start another save of the file being saved
                if (filename.equals(savingFilename)) return;

                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, because the intent carries only the filename
                // and the saver has to find the map under that name.
                putCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded before the saver starts, so any change made from here on is later than
                // this time and still counts as unsaved once the save completes.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Always saves the live map under the given name, even when that name is not currentFilename.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            startSaver(filename, cacheMap);
        }
    }


    /**
     * Starts a plain-mode load, since the intent has no MERGE_AND_DELETE extra, and remembers the
     * file in loadingFilename so a repeated request for the same file is dropped until the loader
     * answers.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) return;

            // start a loader
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);

            loadingFilename = filename;
            // A plain startService, unlike the saver, which is started as a foreground service.
            startService(loaderIntent);

            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Downloads without overwriting and without autoplay, with the same return values as download.
     */
    public final boolean downloadQuietly(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the download was started, the URI was already pending, or the file was
     * already cached; it returns false when there is no map, the URI is empty, or NetworkPolicy
     * disallows it. A URI already pending returns right away without being counted again.
     */
    public final boolean download(String uri, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count goes up and the service enters the foreground before any check, so every later
        // way out of this method must call finishDownload or leave the download for a receiver to
        // finish.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file still exists is reported as already in cache and
            // autoplayed at once; if the file is missing, the code falls through and downloads it
            // again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    try {
                        if (doAutoplay && autoplayIntent != null) autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // do nothing
                    }
                    finishDownload();
                    return true;
                }
            }

            if (NetworkPolicy.isAllowed()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Ensures the cache directory exists before the downloader writes into it.
                new File(cacheMap.getDirectory()).mkdirs();

                // The path is created, stored in the map and then read back from the map, so the
                // downloader writes where the map will look for the file.
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI", uri);
                String targetPath = cacheMap.getPath(uri);
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH", targetPath);
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY", doAutoplay);
                // This tag is what the downloader receiver compares with currentFilename to decide
                // which map an event belongs to.
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.OVERWRITE", overwrite);

                // Responses of type text/html are rejected, so an HTML page is not saved as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.example.oldiesmusicringtonesoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderIntent);


                // The count stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast for this
                // URI calls finishDownload.
                addPendingDownload(uri);

                return true;
            } else {
                finishDownload();
                return false;
            }
        }
        // Reached when there is no map or the URI is empty; the count raised above is released
        // again.
        finishDownload();
        return false;
    }

    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.oldiesmusicringtonesoffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI", uri);
                intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String uri) {
        if (cacheMap == null) return false;
        if (uri == null || uri.length() <= 0) return false;

        if (!NetworkPolicy.isAllowed()) return false;

        if (cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted in the background. The map is updated only when the
                    // deletion completes; onDestroy may have cleared cacheMap by then.
                    final AudioCacheMap map = cacheMap;
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);

                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // The file is already gone, so the flags are reset right away without a
                    // background task.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a merge-mode load of another cache file, skipping files marked not found and the
     * current file. loadingFilename is not set, which matches the merge branches in the loader
     * receiver, since they do not check it.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences sharedPreferences =
                        getSharedPreferences(
                                AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean(
                            "notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.example.oldiesmusicringtonesoffline.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    // switch cache maps:
    //    - reuse the cache map of the filename if it has been seen before,
    //      optionally merging the current cache map into it
    //    - otherwise create a new cache map and load it from its file
    private void switchCache(String newFilename, boolean doMerge) {
        // get the known cache map for the filename
        AudioCacheMap newCacheMap = getCacheMap(newFilename);

        // A map not yet registered is created with both listeners, optionally filled from the old
        // live map, and registered before loading starts. The loader's LOADED reply then runs
        // switchCache again, which finds this registered map.
        if (newCacheMap == null) {
            // create a new cache map, optionally merging the current cache map into it
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            if (doMerge && oldCacheMap != null) cacheMap.mergeFrom(oldCacheMap);

            putCacheMap(newFilename, cacheMap);

            // load the new cache map in the background
            loadFile(newFilename);
        } else {
            // swap map objects
            newCacheMap.deleteListener = deleteListener;
            // Listeners are attached again, because onDestroy clears them on every registered map.
            newCacheMap.statusListener = statusListener;
            if (doMerge) {
                // The identity check keeps a map from being merged into itself when the registered
                // map is already the live one.
                if (cacheMap != null && newCacheMap != cacheMap) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        // Set last in both branches; receivers compare against this name from now on.
        currentFilename = newFilename;
    }

    // merge the cache map loaded from the given file with the current one, then delete the file
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // Merging the current file into itself is refused and reported as failure.
            if (!filename.equals(currentFilename)) {
                AudioCacheMap existingCacheMap = getCacheMap(filename);

                if (existingCacheMap != null) {
                    if (existingCacheMap != null) {
                        existingCacheMap.deleteListener = deleteListener;
                        existingCacheMap.statusListener = statusListener;

                        // The live entries are merged into the map registered under the other
                        // file, and that map becomes live.
                        if (existingCacheMap != cacheMap && cacheMap != null) {
                            existingCacheMap.mergeFrom(cacheMap);
                        }
                        cacheMap = existingCacheMap;

                        // From here on the merged map is registered under the current filename,
                        // and its old name is removed below, so it can only be reached as the
                        // current cache.
                        putCacheMap(currentFilename, cacheMap);
                    }
                    // The cache file sits in the app's private files directory. It is deleted in
                    // the background and the result of the deletion is ignored.
                    File cacheFile = getFileStreamPath(filename);
                    String path = cacheFile.getAbsolutePath();

                    if (cacheFile.exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) { }
                        }).execute(path);
                    }

                    // mark the file as not found so it isn't merged again
                    markNotFound(this, filename);

                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }

                    // Success is reported whether or not the file existed on disk.
                    return true;
                }
            }
        }
        return false;
    }

    //==============================================================================================
    // Notifications

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.LOADED");
        // Every relayed broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list
        // that category or it will not match, as this service's own filters do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to any item.
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromURI, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastError, this names both the URI and a readable message.
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.oldiesmusicringtonesoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.oldiesmusicringtonesoffline.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    //==============================================================================================
    // Service overrides

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are assumed non-null; with START_NOT_STICKY the system does
        // not redeliver a null intent after killing the service.
        final String action = intent.getAction();

        // START only gets the service created, which runs onCreate and registers the receivers;
        // SET_ITEM takes no action here.
        if (action.equals("com.example.oldiesmusicringtonesoffline.AudioCache.action.START")) {
        } else if (action.equals("com.example.oldiesmusicringtonesoffline.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

            // use the current file name if supplied file name is empty
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save is skipped unless an item changed after the start of
            // the last completed save.
            if (onlyIfChanged) {
                if (isChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.example.oldiesmusicringtonesoffline.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");

            // use the current file name if supplied file name is empty
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.example.oldiesmusicringtonesoffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DOWNLOAD")) {
            final String fromURI =
                    intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.elvezo.oldiesmusicringtonesoffline.extra.OVERWRITE", false);
            final boolean doAutoplay =
                    intent.getBooleanExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT");

            download(fromURI, overwrite, doAutoplay, autoplayIntent);
        } else if (action.equals("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DELETE")) {
            final String fromURI =
                    intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI");

            deleteItem(fromURI);
        }

        // If the system kills the service, it is not recreated, and the in-memory download counts
        // and guards are lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a LocalBinder wrapping this instance, so clients call the CacheBinding
        // methods directly on the service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before any receiver registration or broadcast, because each of them uses this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later a notification needs an existing channel. Low importance, hidden
        // on the lock screen and without badge, lights or vibration keeps download progress
        // unobtrusive.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer normally provides the map already; an EMPTY placeholder is
        // replaced with a real map that can be modified.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Attaching the listener here makes status changes in the initial map mark it as changed
        // and reach listeners.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once, guarded by its field, and only for the actions it
        // handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // The save and load guards start cleared, so the first request is not mistaken for
                // a repeat.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast acts on state that the rest of
        // this method clears.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing the guard before saveIfChanged means a save still in flight cannot block
            // this final one; its outcome is no longer observed.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the live map if it changed; the saver runs as its own service and keeps
        // the map through the static registry.
        saveIfChanged();

        // unregister from the cache map, and from those of earlier files left in the registry
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // With the map gone, the public query methods return their empty defaults. Registered maps
        // stay in the static registry for the next instance.
        cacheMap = null;

        super.onDestroy();
    }

    //==============================================================================================
    // CacheBinding interface

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        // Each setter forwards to the live map and does nothing after onDestroy has set it to
        // null.
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }
    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setCurrentFilename(String filename) {
        // An empty name is ignored, and so is the current name, as long as a map exists.
        if (filename.length() <= 0) return;

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;

            // When a file was already current, its map is registered and saved under the old name,
            // and then the service switches to the new file without merging. Example: going from
            // "a" to "b" saves the map as "a" and installs or loads the map for "b".
            if (currentFilename != null && currentFilename.length() > 0) {
                // save the current cache map
                putCacheMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            } else {
                // switch to the new cache, merging the current one into it
                switchCache(filename, true);
                return;
            }
        }

        // switch to the new cache without merging
        switchCache(filename, false);
    }

    /**
     * Returns CacheItem.empty() when the service has no map.
     */
    public final CacheItem getItemStatus(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * False for every URI once onDestroy has cleared the map.
     */
    public final boolean isKnown(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }
    @Override
    public final String getItemPath(String uri) {
        // Returns an empty string, not null, when there is no map.
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }
}
