/*
 * IntentService that persists the cache map registered in AudioCacheService under a file name. It
 * runs in the foreground with a quiet notification, serializes the map with toJson as UTF-8 into a
 * private app file, and reports the result as a local broadcast. writeMap is shared with
 * AudioCacheUpdater, and buildNotification supplies the notice for both services.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files directory.
 * Broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The id differs from AudioCacheUpdater's, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started with startForegroundService, so it must go foreground
        startForeground(NOTIFICATION_ID, buildNotification(this));

        final String filename = intent != null ?
                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME") : null;
        // The map is taken from AudioCacheService, not from disk, so only a registered map can be
        // saved.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        // SAVED is the default; a missing map or a write failure replaces it.
        String action = "com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.SAVED";
        if (cacheMap == null) {
            action = "com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeMap(this, filename, cacheMap);
            } catch (IOException | JSONException e) {
                action = "com.example.oldiesmusicringtonesoffline.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // Passing true removes the notification once the broadcast has gone out.
        stopForeground(true);
    }

    /**
     * Writes the map as JSON to the named file in the app's files directory.
     */
    static void writeMap(Context context, String filename, AudioCacheMap cacheMap)
            throws IOException, JSONException {
        // The whole JSON is built in memory before the file is opened, so a JSONException leaves
        // the existing file untouched. MODE_PRIVATE replaces any earlier content of the file.
        final byte[] data = cacheMap.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /**
     * The quiet notice of the cache workers, on the channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce and the hidden timestamp keep repeated posts of this notice from
        // alerting the user.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
