/*
 * IntentService that loads a persisted cache map on its worker thread. It takes the file name from
 * the FILENAME extra, parses the JSON through readMap and AudioCacheMap.fromJson, and registers
 * the result with AudioCacheService.putCacheMap. The outcome is reported as a local broadcast. The
 * MERGE_AND_DELETE flag is not acted on here; it is only echoed, so the receiver decides what
 * happens to the loaded map.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map stored in FILENAME in the app's files directory and registers it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no file name) or
 * ERROR, passing FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without sending any broadcast.
        if (intent == null) return;

        final String filename =
                intent.getStringExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME");
        final boolean doMerge =
                intent.getBooleanExtra("com.example.oldiesmusicringtonesoffline.extra.MERGE_AND_DELETE", false);

        String action;
        if (filename == null || filename.length() == 0) {
            action = "com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.CANCELLED";
        } else if (!getFileStreamPath(filename).exists()) {
            action = "com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, readMap(this, filename));
                action = "com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.example.oldiesmusicringtonesoffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are echoed for every outcome, so for CANCELLED the FILENAME extra may be
        // null.
        result.putExtra("com.example.oldiesmusicringtonesoffline.extra.FILENAME", filename);
        result.putExtra("com.example.oldiesmusicringtonesoffline.extra.MERGE_AND_DELETE", doMerge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads a map written by AudioCacheSaver.writeMap from the named file in the app's files
     * directory.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream. All bytes are collected before decoding, so a
            // multi-byte UTF-8 character split across two buffers still decodes intact.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
