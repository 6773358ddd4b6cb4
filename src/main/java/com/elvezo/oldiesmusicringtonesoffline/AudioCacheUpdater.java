/*
 * IntentService that marks one key as downloaded at a given path in a cache map and writes the map
 * back to its file. It runs in the foreground with AudioCacheSaver's notification. It acts only on
 * the SET_DOWNLOADED action with non-empty AUDIO_CACHE_FILENAME, KEY and PATH extras, and it
 * persists through AudioCacheSaver.writeMap.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the map of another cache file (AUDIO_CACHE_FILENAME) and saves
 * that file. The map registered under the name is used, else the one in the file, else a new one.
 * Broadcasts SAVED, CANCELLED (nothing to record) or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The id differs from AudioCacheSaver's, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started with startForegroundService, so it must go foreground
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));

        if (intent == null) return;

        final String filename =
                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.KEY");
        final String path = intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.PATH");

        String action = "com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.SAVED";
        // Every condition must hold. An empty string counts as missing, so for example a PATH of
        // "" gives CANCELLED.
        if (!"com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            action = "com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // A map read from the file or newly created is not registered with
                    // AudioCacheService, so only the file receives the update. A registered map is
                    // changed in memory as well.
                    cacheMap = getFileStreamPath(filename).exists() ?
                            AudioCacheLoader.readMap(this, filename) : new AudioCacheMap(null);
                }
                // The path and downloaded flag are set before setStatus, so a status listener on a
                // registered map sees the finished record.
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, cacheMap);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.example.oldiesmusicringtonesoffline.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // All incoming extras, KEY and PATH included, are copied back, so receivers can match
            // the broadcast to its download.
            result.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }
}
