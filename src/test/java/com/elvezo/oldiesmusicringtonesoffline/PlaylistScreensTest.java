/*
 * Opens the Audio372141 and Audio372144 screens under Robolectric and works their toolbars, rows
 * and context menus, waiting through ServiceHost for lists and files that arrive later. Screens
 * opened with open are collected in opened and torn down after each test. contextMenu, sent and
 * infoTitle read the dialogs and started activities that Robolectric records, so each check sees
 * the latest one the screen produced.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screens' share items, Audio372144's expandable list and both kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

  private final ServiceHost host = new ServiceHost(AudioService.class);
  private final List<ActivityController<? extends AppCompatActivity>> opened = new ArrayList<>();

  @After
  public void closeScreens() {
    // Each screen from open goes through pause, stop and destroy in that order; the first screen
    // of the expandable test is built apart from these and torn down inside the test.
    for (ActivityController<? extends AppCompatActivity> controller : opened) {
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void contextMenuAndToolbarShareDescribeTheTrack() {
    for (Class<? extends AppCompatActivity> screen : Arrays.asList(Audio372141.class, Audio372144.class)) {
      AppCompatActivity activity = open(screen).get();
      RecyclerView recycler = list(activity);
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem item = adapter.getItem(1);
      // Only row 1 gets an artist and a year; its share text puts them in parentheses after the
      // title, joined by a comma.
      item.artist = "The Platters";
      item.year = "1958";
      contextMenu(recycler, 1, R.string.audio_context_menu_share);
      assertEquals(activity.getString(R.string.listening_to, item.title + " (The Platters, 1958)"), sent(activity));
      // The toolbar share uses row 0, which has neither, so its text is the title alone.
      toolbar(activity).getMenu().performIdentifierAction(R.id.share, 0);
      assertEquals(activity.getString(R.string.listening_to, adapter.getItem(0).title), sent(activity));
    }
  }

  @Test
  public void expandableListExpandsSavesLoadsAndRefreshes() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio372144_playlist.json");
    // The file must be absent so that the first screen expands the list instead of loading it.
    assertFalse(file.exists());
    ActivityController<Audio372144> first = Robolectric.buildActivity(Audio372144.class).setup();
    RecyclerView recycler = list(first.get());
    // Once the file exists the expanded list has also been saved, hence the SAVED status.
    assertTrue(host.waitFor(file::exists));
    assertEquals("Diner Beep", title(recycler, 2));
    assertEquals(PlaylistStatus.SAVED, Audio372144_PlaylistManager.getStatus(first.get()));
    first.pause().stop().destroy();
    // The deliver after destroy lets work still pending from the first screen finish before the
    // second opens.
    host.deliver();

    // Within a day the saved file is loaded, not expanded again.
    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // The saved copy is edited, so a row reading Saved Beep proves that the second screen loaded
    // the file rather than expanding again.
    Files.write(file.toPath(), json.replace("Diner Beep", "Saved Beep").getBytes(StandardCharsets.UTF_8));
    Audio372144 second = open(Audio372144.class).get();
    recycler = list(second);
    assertEquals("Saved Beep", title(recycler, 2));

    // Refresh expands again, its progress shown until the expansion ends or fails.
    MenuItem refresh = toolbar(second).getMenu().findItem(R.id.refresh);
    toolbar(second).getMenu().performIdentifierAction(R.id.refresh, 0);
    // The refresh item's action view stays expanded while the expansion runs and collapses when it
    // ends.
    assertTrue(refresh.isActionViewExpanded());
    assertTrue(host.waitFor(() -> !refresh.isActionViewExpanded()));
    assertEquals("Diner Beep", title(recycler, 2));
    toolbar(second).getMenu().performIdentifierAction(R.id.refresh, 0);
    assertTrue(refresh.isActionViewExpanded());
    // Clearing the list while the refresh is pending makes the expansion fail, and the action view
    // must collapse on that failure as well.
    Audio372144_PlaylistManager.setCurrentPlaylist(null); // nothing to expand: ERROR_EXPANDING
    assertTrue(host.waitFor(() -> !refresh.isActionViewExpanded()));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio372144_PlaylistManager.getStatus(second));
  }

  @Test
  public void recreatedScreenKeepsListStatusLineAndTrackInfo() {
    // A 60 s track with no preparation delay keeps playing through the recreation.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    ActivityController<Audio372144> controller = open(Audio372144.class);
    RecyclerView recycler = list(controller.get());
    recycler.getChildAt(3).performClick();
    TextView status = controller.get().findViewById(R.id.track_title);
    assertTrue(host.waitFor(() -> "Soda Fountain Buzz".equals(status.getText().toString())));
    contextMenu(recycler, 2, R.string.audio_context_menu_track_info);
    assertTrue(host.waitFor(() -> "Diner Beep".equals(infoTitle())));

    // The dialog id is read before recreate, because the recreated activity has a new shadow.
    int dialogId = shadowOf(controller.get()).getLastShownDialogId();
    controller.recreate();
    // Robolectric keeps shown dialogs out of the saved state; the framework re-shows them so.
    controller.get().showDialog(dialogId);
    RecyclerView again = list(controller.get());
    // The rows of the old and the new recycler must compare equal.
    assertEquals(ScreensTest.rows(recycler), ScreensTest.rows(again));
    TextView statusAgain = controller.get().findViewById(R.id.track_title);
    assertEquals("Soda Fountain Buzz", statusAgain.getText().toString());
    assertEquals("Diner Beep", infoTitle());
  }

  private <T extends AppCompatActivity> ActivityController<T> open(Class<T> screen) {
    ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
    opened.add(controller);
    return controller;
  }

  /** The screen's list once it shows its tracks. */
  private RecyclerView list(AppCompatActivity activity) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    assertTrue(host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0));
    ScreensTest.rows(recycler);
    return recycler;
  }

  private static String title(RecyclerView recycler, int row) {
    ScreensTest.rows(recycler);
    return ((TextView) recycler.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
  }

  private static Toolbar toolbar(AppCompatActivity activity) {
    return activity.findViewById(R.id.toolbar);
  }

  /** Long-presses a row and taps the context menu entry with this label. */
  private static void contextMenu(RecyclerView recycler, int row, int labelId) {
    // The long press must be handled; the menu then shows as an AlertDialog whose list view holds
    // the entries.
    assertTrue(recycler.getChildAt(row).performLongClick());
    ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    ListAdapter entries = menu.getAdapter();
    String label = recycler.getContext().getString(labelId);
    for (int i = 0; i < entries.getCount(); i++) {
      // Entries are matched by their text, so the label must equal the resource string exactly.
      if (label.equals(String.valueOf(entries.getItem(i)))) {
        menu.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no menu entry " + label);
  }

  /** The text of the ACTION_SEND that the screen started. */
  private static String sent(AppCompatActivity activity) {
    // Each call takes the next started activity in turn, so shares are read in the order they were
    // made.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  /** The title line of the track-info dialog when it shows, else null. */
  private static String infoTitle() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Returns null while no dialog is showing, so waitFor can poll until the info dialog appears.
    TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
    return title != null ? title.getText().toString() : null;
  }
}
