/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, folder and type extras,
 * and openTrack picks a stream by the track's kind. saveTrack copies the stream into the public
 * folder and registers it in the media store, and the returned row becomes the system default for
 * the type. Exactly one local broadcast goes out per intent. The source stream is opened before
 * saveTrack and closed by onHandleIntent; saveTrack reads it once, before or after the media store
 * row exists depending on the Android version.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound, in another thread. The
 * track (an asset of the playlist folder, a remote file or a local file) is copied into the
 * matching public folder (Ringtones, Notifications or Alarms), added to the media store with the
 * matching flag and set as the default of its type. RINGTONE_SET is
 * broadcast when this worked, ERROR when a step failed.
 */
public class SetRingtoneService extends IntentService {

  private static final String TAG = "SetRingtoneService";

  private static final String PREFIX = "com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.";
  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String ACTION_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Starts as ERROR so that a null item, a null uri or any caught exception still broadcasts a
    // failure.
    String result = ACTION_ERROR;
    try {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // A missing type extra means a phone ringtone; any type other than notification or alarm
      // gets the Ringtones folder and flag in saveTrack, but is still passed unchanged to
      // setActualDefaultRingtoneUri.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      if (item != null && item.uri != null) {
        // try-with-resources closes the source stream whether saveTrack returns or throws.
        try (InputStream in = openTrack(item, folder)) {
          Uri uri = saveTrack(in, item, type);
          if (uri != null) {
            // A SecurityException thrown here is a RuntimeException, so it reaches the catch and
            // ERROR is sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = ACTION_RINGTONE_SET;
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Could not set the track", e);
    }
    // Sent after the catch so callers always get one broadcast, even when nothing was set.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
  }

  /**
   * Copies the track from in into the public folder of the type, under the track's file name, and
   * adds it to the media store (or updates its row) flagged for the type. Before Android 10 the
   * file is written directly and registered by its path; from Android 10 on, the media store
   * creates the file in the folder and the track is written through it. Returns the row's uri, or
   * null when the media store took no row.
   */
  private Uri saveTrack(InputStream in, AudioItem item, int type) throws IOException {
    // Ringtones and IS_RINGTONE are the defaults; only TYPE_NOTIFICATION and TYPE_ALARM choose
    // another folder and flag.
    String dirName = Environment.DIRECTORY_RINGTONES;
    String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      dirName = Environment.DIRECTORY_NOTIFICATIONS;
      flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      dirName = Environment.DIRECTORY_ALARMS;
      flag = MediaStore.Audio.AudioColumns.IS_ALARM;
    }
    // For a uri ending in /tracks/song.mp3 the name is song.mp3; a null or empty segment becomes
    // track.
    String name = Uri.parse(item.uri).getLastPathSegment();
    if (name == null || name.length() == 0) {
      name = "track";
    }
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
    values.put(flag, true);

    ContentResolver resolver = getContentResolver();
    Uri contentUri;
    String selection;
    String[] selectionArgs;
    File file = null;
    // From Android 10 on, the file is placed by relative path and display name, and those same two
    // columns find an existing row.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
      selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
      selectionArgs = new String[]{dirName + "/", name};
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(dirName);
      // Stops before any write when the folder is missing and cannot be created.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("Cannot create " + dir);
      }
      file = new File(dir, name);
      // Before Android 10 the whole stream is consumed here; file is then non-null, so the later
      // copy is skipped.
      copy(in, new FileOutputStream(file));
      contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      selection = MediaStore.MediaColumns.DATA + "=?";
      selectionArgs = new String[]{file.getAbsolutePath()};
    }

    Uri uri = null;
    // Finding an existing row for the same file lets a repeated set update that row instead of
    // inserting a duplicate.
    try (Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, selection, selectionArgs, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
      }
    }
    if (uri != null) {
      resolver.update(uri, values, null, null);
    } else {
      uri = resolver.insert(contentUri, values);
    }
    // file is null only on the Android 10 path, where no bytes are written yet; mode wt truncates
    // older content of a reused row.
    if (uri != null && file == null) {
      copy(in, resolver.openOutputStream(uri, "wt"));
    }
    return uri;
  }

  /**
   * Writes in to out and closes out.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    // openOutputStream can return null, which is treated as a write failure so the caller
    // broadcasts ERROR.
    if (out == null) {
      throw new IOException("Cannot write the track");
    }
    // Closes out even when a read or write fails; in stays open for its owner to close.
    try (OutputStream output = out) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
    }
  }

  /**
   * Opens an asset of the playlist folder, a remote (non-live) track, or a local file.
   */
  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // Asset paths are relative to the playlist folder: folder oldies with uri a.mp3 opens
      // oldies/a.mp3, and an empty folder opens a.mp3.
      return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
    }
    if (item.isRemote()) {
      return new URL(item.uri).openStream();
    }
    Uri uri = Uri.parse(item.uri);
    // A uri without a scheme is a plain file path; content and file uris go through the content
    // resolver.
    if (uri.getScheme() == null) {
      return new FileInputStream(item.uri);
    }
    InputStream in = getContentResolver().openInputStream(uri);
    // A null stream becomes an IOException so the caller reports ERROR.
    if (in == null) {
      throw new IOException("Cannot open " + item.uri);
    }
    return in;
  }
}
