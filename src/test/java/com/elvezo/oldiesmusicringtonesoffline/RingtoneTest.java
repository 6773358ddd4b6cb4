/*
 * Runs the Audio372141 screen's set-as-sound menu from end to end. setUp puts the in-memory Media
 * provider in place of MediaStore, mounts external storage, grants the storage permission and
 * waits for the three rows. Tests pick an entry with choose, answer permission dialogs with click
 * or by handing results back to the activity, then call host.deliver() so SetRingtoneService's
 * work completes. assertSet follows the type's default uri into Media, checks the folder, name and
 * flag, and compares the file's bytes with the asset. Permission and phone states persist until a
 * test changes them, so the order of steps matters.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sets a track as ringtone, notification or alarm sound from a row's context menu, through the
 * write-settings and storage permission flows and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

  /**
   * Asset folder of Audio372141's tracks: row 0 plays track1.wav, row 1 track2.wav and row 2
   * track3.wav.
   */
  private static final String FOLDER = "Audio372141/playlist_839073_731979_372141";
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
  private static final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
  private static final int ALARM = RingtoneManager.TYPE_ALARM;

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceHost host;
  private Audio372141 activity;

  @Before
  public void setUp() {
    // Registered under MediaStore's authority so that the app's media writes reach Media.
    Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(STORAGE);
    host = new ServiceHost(AudioService.class);
    activity = Robolectric.buildActivity(Audio372141.class).setup().get();
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    assertTrue(host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3));
  }

  @Test
  public void setsEachTypeFromTheContextMenu() throws Exception {
    // No dialog is answered here, so each choice goes straight through, and a single deliver
    // afterwards handles all three.
    choose(0, R.string.audio_context_menu_ringtone);
    choose(1, R.string.audio_context_menu_notification_sound);
    choose(2, R.string.audio_context_menu_alarm_sound);
    host.deliver();
    assertSet(RINGTONE, "track1.wav");
    assertSet(NOTIFICATION, "track2.wav");
    assertSet(ALARM, "track3.wav");
  }

  @Test
  public void withoutWriteSettingsConfirmsThenOpensSettingsAndContinuesOnReturn() throws Exception {
    // MODE_ERRORED refuses write settings, so the choice first asks for that permission.
    writeSettings(AppOpsManager.MODE_ERRORED);
    choose(1, R.string.audio_context_menu_ringtone);
    click(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    // The grant is switched on before the result comes back, as it would be in the settings
    // screen; RESULT_OK then resumes the pending request for row 1.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    host.deliver();
    assertSet(RINGTONE, "track2.wav");
  }

  @Test
  public void writeSettingsRefusedOrNotGrantedSetsNothing() {
    writeSettings(AppOpsManager.MODE_ERRORED);
    // Settings opened but left without the grant: the request is dropped.
    choose(0, R.string.audio_context_menu_alarm_sound);
    click(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    // The negative button opens nothing and clears the request, so a later return finds none.
    choose(0, R.string.audio_context_menu_alarm_sound);
    click(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    host.deliver();
    // Neither the cancelled return nor the negative button left a request, so even the later OK
    // return with the grant in place sets no alarm.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, ALARM));
  }

  @Test
  public void withoutStorageAsksAndAGrantSetsTheSound() throws Exception {
    shadowOf(app).denyPermissions(STORAGE);
    // With a rationale due, the request waits for the dialog's positive button.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    choose(2, R.string.audio_context_menu_notification_sound);
    click(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
    // The positive button requests exactly the storage permission, and nothing else.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    shadowOf(app).grantPermissions(STORAGE);
    // The grant is set before the result is handed back by hand, so the service can write the
    // file.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.deliver();
    assertSet(NOTIFICATION, "track3.wav");
  }

  @Test
  public void storageDeniedOrInterruptedSetsNothing() {
    // With no rationale due, the permission is requested at once, without a dialog.
    shadowOf(app).denyPermissions(STORAGE);
    choose(0, R.string.audio_context_menu_alarm_sound);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    choose(1, R.string.audio_context_menu_alarm_sound);
    request = shadowOf(activity).getLastRequestedPermission();
    // Empty arrays stand for an interrupted request; like the denial, it drops the pending choice.
    activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
    host.deliver();
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, ALARM));
  }

  @Test
  public void refusesWithoutStorageForLiveStreamsAndRingtonesWithoutPhone() throws Exception {
    // With storage removed, the choice is refused at once with a toast naming the sound type.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
        activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // A loaded list with a live stream, handed over as the playlist manager does.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
    expander.namespace = FOLDER;
    // Row 0 plays track1.wav and row 1 is a stream of type "live"; the broadcast under
    // Audio372141's manager prefix makes the screen take this list.
    Audio372141_PlaylistManager.setCurrentPlaylist(expander.addStreams(
        new String[] {"track1.wav", "http://127.0.0.1/live"}, new String[] {"Chime", "Radio"},
        new String[] {"", ""}, new String[] {"audio", "live"}).build());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
        "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.deliver();
    choose(1, R.string.audio_context_menu_notification_sound);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream,
        activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

    // Without phone service the menu has no ringtone entry, a ringtone request still pending when
    // the phone service goes is refused, and the other types still go through.
    TelephonyManager phone = app.getSystemService(TelephonyManager.class);
    // PHONE_TYPE_NONE stands for no phone service, and the ringtone entry then disappears from the
    // menu.
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertFalse(menu(0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    shadowOf(app).denyPermissions(STORAGE);
    choose(0, R.string.audio_context_menu_ringtone);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The phone service goes away while the storage request is pending, so the grant is met by a
    // refusal toast instead of a ringtone.
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    shadowOf(app).grantPermissions(STORAGE);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    host.deliver();
    // No type has a default, so the refusal wrote nothing.
    for (int type : new int[] {RINGTONE, NOTIFICATION, ALARM}) {
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }
    // Storage is now granted, so the notification choice goes straight through with row 0's
    // track1.wav.
    choose(0, R.string.audio_context_menu_notification_sound);
    host.deliver();
    assertSet(NOTIFICATION, "track1.wav");
  }

  /** The type's default is a media entry in its folder, flagged for it, holding the track's bytes. */
  private void assertSet(int type, String track) throws Exception {
    // Each type has its own folder and its own MediaStore flag column.
    String dir = type == RINGTONE ? Environment.DIRECTORY_RINGTONES
        : type == ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_NOTIFICATIONS;
    String flag = type == RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
        : type == ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    String path;
    // The default uri points into Media, whose row gives the file path, the folder with a trailing
    // slash, the file name and the flag.
    try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), new String[] {MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      path = cursor.getString(0);
      assertEquals(dir + "/", cursor.getString(1));
      assertEquals(track, cursor.getString(2));
      // Media turns a Boolean flag into 1, so getInt can read it.
      assertEquals(1, cursor.getInt(3));
    }
    try (InputStream in = app.getAssets().open(FOLDER + "/" + track)) {
      // The written file must hold exactly the bytes of the asset.
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
    }
  }

  /** The device's write-settings grant, as the system settings screen toggles it. */
  private void writeSettings(int mode) {
    // Sets the app-op for this process's uid and the app's package.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), mode);
  }

  /** Long-clicks the row; returns its context menu's entries. */
  private List<String> menu(int row) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    ScreensTest.rows(recycler);
    assertTrue(recycler.getChildAt(row).performLongClick());
    // Running the looper lets the dialog from the long press show before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < items.getCount(); i++) {
      // The entries are MenuItems and are read by their titles.
      titles.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
    }
    return titles;
  }

  /** Picks the entry of the row's context menu. */
  private void choose(int row, int titleId) {
    int index = menu(row).indexOf(activity.getString(titleId));
    // The entry must be present, since some entries, such as ringtone, are left out of the menu.
    assertTrue(index >= 0);
    shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    // Running the looper carries out what the choice posted, such as a dialog or a permission
    // request.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses a button of the shown confirm dialog with the message. */
  private void click(int messageId, int button) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Checks that the dialog is the expected confirmation before the button is pressed.
    assertEquals(activity.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The device's media store, in memory (Robolectric's needs native SQLite, not on every machine). */
  public static class Media extends ContentProvider {
    /**
     * Rows in insertion order; a row's _ID is its position plus one.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      ContentValues row = new ContentValues(values);
      // Ids start at 1, so the uri for the first row ends in 1, and update and openFile find a row
      // at index id − 1.
      row.put(BaseColumns._ID, rows.size() + 1);
      // DATA is the external storage folder plus RELATIVE_PATH and DISPLAY_NAME; for example,
      // Ringtones/ and track1.wav give …/Ringtones/track1.wav.
      row.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(),
          values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
          + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
      rows.add(row);
      return ContentUris.withAppendedId(uri, rows.size());
    }

    /** The row of the uri's id, or the rows whose columns "a=? AND b=?" equal the arguments. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      // For example, "is_ringtone=? AND _data=?" splits into is_ringtone and _data, matched
      // against args in order; with no selection, the uri's last segment is compared with _ID.
      String[] columns = selection == null ? new String[] {BaseColumns._ID} : selection.split("=\\? AND |=\\?");
      args = selection == null ? new String[] {uri.getLastPathSegment()} : args;
      for (ContentValues row : rows) {
        boolean match = true;
        for (int c = 0; c < columns.length; c++) {
          // Values are compared as strings, so an _ID stored as 3 matches the argument "3".
          match &= args[c].equals(row.getAsString(columns[c]));
        }
        if (match) {
          MatrixCursor.RowBuilder values = cursor.newRow();
          for (String column : projection) {
            Object value = row.get(column);
            // Booleans go out as 1 or 0, so getInt can read the flag columns.
            values.add(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
          }
        }
      }
      return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      // Merges the values into the row at the uri's id; the selection and its arguments are not
      // used.
      rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
      return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Opens the file at the row's DATA path, creating its parent folders first so the write has
      // a place to go.
      File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
      file.getParentFile().mkdirs();
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
  }
}
