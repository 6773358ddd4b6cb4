/*
 * Tests the track info dialog of both screens. A test opens a screen and may swap its playlist for
 * test streams. It long-presses a row, picks track info from the context menu, and waits through
 * ServiceHost for the progress dialog to give way to the info dialog. It reads the dialog as its
 * title plus five sections, writing "-" for each hidden section. Local HttpServer instances on
 * free loopback ports play status pages and streams with ICY headers, and they are stopped after
 * each test. The test treats managed dialog id 3 as the loading dialog and id 2 as the info
 * dialog.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The track info dialog of both screens: assets, live status pages, remote streams, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  /**
   * %d receives the per-screen fourth value. The page "5,1,9,100,3,128,Rock, Roll" yields
   * listeners 5, peak 9, max 100 and bitrate 128, with 100 (Audio372141) or 3 (Audio372144) beside
   * the listeners.
   */
  private static final String STATUS = "Server is online\nListeners: 5 of %d\nPeak listeners: 9\n"
      + "Max listeners: 100\nBitrate: 128 kbps";
  /**
   * JUnit makes a new instance for each test, so each test gets its own host and a fresh broadcast
   * manager.
   */
  private final ServiceHost host = new ServiceHost(AudioService.class);
  private final List<HttpServer> servers = new ArrayList<>();

  @After
  public void stopServers() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
  }

  @Test
  public void assetTrackShowsProgressThenTitleAndDescription() {
    Audio372141 activity = open(Audio372141.class);
    // The first row of the stock playlist shows only its title and description; artist, album,
    // year and status stay hidden.
    assertEquals("Doo-Wop Chime | - | - | - | - | A short chime", info(activity, 0));
  }

  @Test
  public void liveStreamShowsServerStatusAndSkipsAKnownBadStatusPage() throws IOException {
    // The song is everything after the sixth comma, keeping its own comma, and the expected text
    // shows it under the title after a blank line.
    String good = serve(200, "<html><body>5,1,9,100,3,128,Rock, Roll</body></html>", null) + "/live";
    AtomicInteger badReads = new AtomicInteger();
    // The bad page answers 404 with no body and counts its requests.
    String bad = serve(404, "", badReads) + "/live";
    // Audio372141 shows the listener capacity beside the listeners, Audio372144 the unique listeners.
    Object[][] screens = {{Audio372141.class, 100}, {Audio372144.class, 3}};
    for (Object[] screen : screens) {
      @SuppressWarnings("unchecked")
      AppCompatActivity activity = open((Class<? extends AppCompatActivity>) screen[0]);
      list(activity, new String[] {good, bad}, "live");
      assertEquals("Track 0\n\nRock, Roll | - | - | - | " + String.format(STATUS, screen[1])
          + " | About 0", info(activity, 0));
      // The counter is reset before the bad row is opened twice; a final count of 1 shows that the
      // second open reused the earlier failure instead of asking the page again.
      badReads.set(0);
      // A failed status page falls back to the plain item: title and description only.
      assertEquals("Track 1 | - | - | - | - | About 1", info(activity, 1));
      assertEquals("Track 1 | - | - | - | - | About 1", info(activity, 1));
      assertEquals(screen[0] + " asked the bad status page again", 1, badReads.get());
    }
  }

  @Test
  public void remoteStreamShowsItsIcyNameAndBitrate() throws IOException {
    // The stream has no status page; the title gets "Oldies FM" from icy-name and the bitrate 128
    // from icy-br, while every listener count reads 0.
    String stream = serve(200, "audio", null) + "/stream.mp3";
    Audio372141 activity = open(Audio372141.class);
    list(activity, new String[] {stream}, "audio");
    assertEquals("Track 0\n\nOldies FM | - | - | - | Server is online\nListeners: 0 of 0\n"
        + "Peak listeners: 0\nMax listeners: 0\nBitrate: 128 kbps | About 0", info(activity, 0));
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheLoad() throws IOException {
    // The latch holds the server's answer until after the dialog is cancelled, so the cancel
    // surely lands while the request is pending; the wait is capped at ten seconds.
    CountDownLatch answer = new CountDownLatch(1);
    HttpServer server = server();
    server.createContext("/", exchange -> {
      try {
        answer.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      reply(exchange, 200, "<html><body>5,1,9,100,3,128,Song</body></html>");
    });
    Audio372141 activity = open(Audio372141.class);
    list(activity, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"}, "live");
    Dialog progress = openInfo(activity, 0);
    // The task reference is taken before cancelling so that its status can still be checked
    // afterwards.
    TrackInfoTask task = activity.mTrackInfoTask;
    progress.cancel();
    answer.countDown();
    // The server answers only after countDown, so the task can finish. The extra waitFor(() ->
    // true) runs one more round of delivery and loopers, so any late result handling has run
    // before the dialog checks.
    assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
    host.waitFor(() -> true);
    assertTrue(task.isCancelled());
    // After a cancel, neither the loading dialog nor the info dialog may be left.
    assertNull(shadowOf(activity).getDialogById(3));
    assertNull("the info dialog of a cancelled load", shadowOf(activity).getDialogById(2));
  }

  @Test
  public void anAssetThatCannotBeOpenedShowsTheItemWithoutMetadata() {
    for (Class<? extends AppCompatActivity> screen : Arrays.asList(Audio372141.class, Audio372144.class)) {
      AppCompatActivity activity = open(screen);
      // A file name that no asset has, given the audio type, must still give an info dialog with
      // title and description.
      list(activity, new String[] {"missing.wav"}, "audio");
      assertEquals("Track 0 | - | - | - | - | About 0", info(activity, 0));
    }
  }

  @Test
  public void statusPagesThatDoNotFitGiveNoMetadata() {
    // Each of these gives null: a page without body tags, a page with only six fields and no song,
    // and a page with a non-numeric field.
    assertNull(HtmlLoadTask.parse("5,1,9,100,3,128,Song"));
    assertNull(HtmlLoadTask.parse("<body>5,1,9,100,3,128</body>"));
    assertNull(HtmlLoadTask.parse("<BODY>5,up,9,100,3,128,Song</BODY>"));
  }

  private <T extends AppCompatActivity> T open(Class<T> screen) {
    T activity = Robolectric.buildActivity(screen).setup().get();
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    assertTrue(host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0));
    return activity;
  }

  /** Puts the tracks into the screen's list as its PlaylistManager hands over a loaded list. */
  private void list(AppCompatActivity activity, String[] uris, String type) {
    String[] titles = new String[uris.length];
    String[] descriptions = new String[uris.length];
    String[] types = new String[uris.length];
    for (int i = 0; i < uris.length; i++) {
      titles[i] = "Track " + i;
      descriptions[i] = "About " + i;
      types[i] = type;
    }
    Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
        .addStreams(uris, titles, descriptions, types).build();
    String screen = activity.getClass().getSimpleName();
    // Each screen reads its own PlaylistManager's static current playlist, so it is set before the
    // broadcast that tells the screen to read it.
    if (activity instanceof Audio372141) {
      Audio372141_PlaylistManager.setCurrentPlaylist(playlist);
    } else {
      Audio372144_PlaylistManager.setCurrentPlaylist(playlist);
    }
    // The action is built from the screen's simple name. The intent carries CATEGORY_DEFAULT, so
    // the screen's filter must list that category to match.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.elvezo.oldiesmusicringtonesoffline."
        + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    // The wait holds until the list shows exactly the new rows with "Track 0" first, so the old
    // list is known to be replaced.
    assertTrue(host.waitFor(() -> ScreensTest.rows(recycler).size() == uris.length
        && ScreensTest.rows(recycler).get(0).startsWith("Track 0")));
  }

  /** Long-presses a row and picks "track info"; returns the progress dialog that it shows. */
  private Dialog openInfo(AppCompatActivity activity, int row) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    // This lays the list out so that getChildAt returns the row's view.
    ScreensTest.rows(recycler);
    assertTrue(recycler.getChildAt(row).performLongClick());
    // The context menu is a platform AlertDialog, while the info dialog read later is the support
    // AlertDialog.
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    int index = 0;
    // The item is found by its text, so menu order does not matter; if the text is absent, getItem
    // runs past the end and throws.
    while (!items.getItem(index).toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
      index++;
    }
    shadowOf(menu).clickOnItem(index);
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Opens a row's track info and waits for the info dialog, which it closes with OK. Returns the
   * title, then each section's text or "-" where the section is hidden.
   */
  private String info(AppCompatActivity activity, int row) {
    Dialog progress = openInfo(activity, row);
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    // Loading is over once dialog id 3 is gone and a dialog newer than the progress one is
    // showing.
    assertTrue(host.waitFor(() -> shadowOf(activity).getDialogById(3) == null
        && ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing()));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
    // Each triple holds a section's heading, separator line and text; the three must share one
    // visibility.
    int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
        {R.id.album_heading, R.id.album_line, R.id.album_text}, {R.id.year_heading, R.id.year_line, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text}};
    for (int[] ids : sections) {
      TextView text = dialog.findViewById(ids[2]);
      boolean visible = text.getVisibility() == View.VISIBLE;
      assertEquals(visible, dialog.findViewById(ids[0]).getVisibility() == View.VISIBLE);
      assertEquals(visible, dialog.findViewById(ids[1]).getVisibility() == View.VISIBLE);
      shown.append(" | ").append(visible ? text.getText() : "-");
    }
    // The dialog is closed with OK, and the test waits until it is no longer showing.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.waitFor(() -> !dialog.isShowing());
    // Robolectric prepares a managed dialog only when it creates it; a device prepares it on each
    // showDialog. Forgetting it here lets the next one be prepared as on a device.
    activity.removeDialog(2);
    return shown.toString();
  }

  /** Serves every path with the status and body, and the ICY headers; counts the requests. */
  private String serve(int status, String body, AtomicInteger reads) throws IOException {
    HttpServer server = server();
    server.createContext("/", exchange -> {
      if (reads != null) {
        reads.incrementAndGet();
      }
      exchange.getResponseHeaders().add("icy-name", "Oldies FM");
      exchange.getResponseHeaders().add("icy-br", "128");
      reply(exchange, status, body);
    });
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private HttpServer server() throws IOException {
    // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    servers.add(server);
    return server;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    // A length of -1 sends no body, whereas 0 would start a chunked body, so an empty body gets
    // -1.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
