/*
 * Tests the two playlist managers side by side: every test loops over MANAGERS, and run starts the
 * chosen manager with an action intent, delivers it and returns the broadcasts heard. check then
 * compares those broadcasts and the manager's status. The receiver registered in the constructor
 * fills heard, and run clears it first, so each result holds only that run's broadcasts. Each
 * manager's playlist and status are static, so every step builds on what the step before it left.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Both playlist managers started by intent. The two are written apart, branch by branch, so each
 * case runs against both.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String EXTRA = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.";
  private static final String FOLDER = "Audio372144/playlist_839073_731979_372144";
  /**
   * One day in milliseconds, 24 × 60 × 60 × 1000, passed as the maximum age of a saved file.
   */
  private static final long DAY = 86400000L;

  /** A manager: its class, its action prefix and its static playlist and status. */
  private static final class Manager {
    final Class<? extends Service> type;
    final String prefix;
    /**
     * set and current replace and read the manager's playlist, and status reads its last status;
     * the two managers name that reader differently, readStatus and getStatus.
     */
    final Consumer<Playlist> set;
    final Supplier<Playlist> current;
    final Function<ContextWrapper, PlaylistStatus> status;

    Manager(Class<? extends Service> type, String prefix, Consumer<Playlist> set,
        Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
      this.type = type;
      this.prefix = prefix;
      this.set = set;
      this.current = current;
      this.status = status;
    }
  }

  private static final List<Manager> MANAGERS = Arrays.asList(
      new Manager(Audio372141_PlaylistManager.class, Audio372141_PlaylistManager.getActionPrefix(),
          Audio372141_PlaylistManager::setCurrentPlaylist, Audio372141_PlaylistManager::getCurrentPlaylist,
          Audio372141_PlaylistManager::readStatus),
      new Manager(Audio372144_PlaylistManager.class, Audio372144_PlaylistManager.getActionPrefix(),
          Audio372144_PlaylistManager::setCurrentPlaylist, Audio372144_PlaylistManager::getCurrentPlaylist,
          Audio372144_PlaylistManager::getStatus));

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServiceHost host = new ServiceHost(AudioService.class);
  /** The broadcasts heard: the action's last word, then ":" and the STATUS extra if any. */
  private final List<String> heard = new ArrayList<>();

  public PlaylistManagerTest() {
    IntentFilter filter = new IntentFilter();
    for (Manager manager : MANAGERS) {
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
          "PLAYLIST_SAVED", "ERROR"}) {
        // Each action is the manager's prefix plus "broadcast." plus the name, for example the
        // prefix followed by "broadcast.PLAYLIST_SAVED".
        filter.addAction(manager.prefix + "broadcast." + name);
      }
    }
    // An intent filter rejects intents that carry a category it lacks, so the default category is
    // added for broadcasts that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        String action = intent.getAction();
        // Keeps the text after the last dot: a PLAYLIST_NOT_LOADED broadcast with STATUS STALE is
        // recorded as "PLAYLIST_NOT_LOADED:STALE".
        heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
      }
    }, filter);
  }

  @Test
  public void saveThenLoadFreshStaleMissingOrBad() throws Exception {
    Playlist playlist = new Playlist.PlaylistExpander(app).setResources(app, R.array.Audio372141_track_files,
        R.array.Audio372141_track_titles, R.array.Audio372141_track_descriptions, R.array.Audio372141_track_types)
        .build();
    File file = new File(app.getFilesDir(), "list.json");
    // A truncated JSON object; loading it must fail with ERROR_LOADING.
    try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
      out.write("{\"items\":".getBytes("UTF-8"));
    }
    for (Manager manager : MANAGERS) {
      manager.set.accept(playlist);
      check(manager, PlaylistStatus.SAVED, run(manager, "SAVE", "list.json"), "PLAYLIST_SAVED");
      check(manager, PlaylistStatus.FRESH, run(manager, "LOAD", "list.json", DAY), "PLAYLIST_LOADED");
      assertTrue(playlist.hasSameTracks(manager.current.get()));
      // A file two days old against a one-day limit is STALE, and the next load, with limit 0,
      // still reads it as FRESH.
      assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
      check(manager, PlaylistStatus.STALE, run(manager, "LOAD", "list.json", DAY), "PLAYLIST_NOT_LOADED:STALE");
      check(manager, PlaylistStatus.FRESH, run(manager, "LOAD", "list.json", 0L), "PLAYLIST_LOADED");
      check(manager, PlaylistStatus.NOT_FOUND, run(manager, "LOAD", "none.json", DAY),
          "PLAYLIST_NOT_LOADED:NOT_FOUND");
      check(manager, PlaylistStatus.ERROR_LOADING, run(manager, "LOAD", "bad.json", DAY),
          "PLAYLIST_NOT_LOADED:ERROR_LOADING");
      // An empty file name is reported through ERROR rather than PLAYLIST_NOT_LOADED.
      check(manager, PlaylistStatus.ERROR_LOADING, run(manager, "LOAD", "", DAY), "ERROR:ERROR_LOADING");
      // With no playlist there is nothing to write, so SAVE fails with ERROR_SAVING.
      manager.set.accept(null);
      check(manager, PlaylistStatus.ERROR_SAVING, run(manager, "SAVE", "list.json"), "ERROR:ERROR_SAVING");
    }
  }

  @Test
  public void expandSavesAndHandsTheExpandedListToThePlayer() {
    AudioService player = host.service(AudioService.class);
    for (Manager manager : MANAGERS) {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
      expander.namespace = FOLDER;
      // A template with only the namespace set; the track arrays arrive with the EXPAND intent.
      Playlist template = expander.build();
      manager.set.accept(template);
      player.setPlaylist(template);
      // Passing true adds the resource ids and SAVE_AFTER_EXPANDING, so the expansion is followed
      // by a save and two broadcasts in that order.
      check(manager, PlaylistStatus.SAVED, run(manager, "EXPAND", "expanded.json", true),
          "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
      Playlist expanded = manager.current.get();
      assertEquals(4, expanded.size());
      assertEquals("Diner Beep", expanded.getItem(2).title);
      // The player holds the very object the manager produced, not an equal copy.
      assertSame(manager.prefix, expanded, player.getPlaylist());
      check(manager, PlaylistStatus.FRESH, run(manager, "LOAD", "expanded.json", DAY), "PLAYLIST_LOADED");
      assertTrue(expanded.hasSameTracks(manager.current.get()));
    }
  }

  @Test
  public void expandWithoutListFailsAndCancelEndsLaterWork() {
    for (Manager manager : MANAGERS) {
      manager.set.accept(null);
      // With no playlist set, EXPAND fails with ERROR_EXPANDING even though the ids and the save
      // flag are passed.
      check(manager, PlaylistStatus.ERROR_EXPANDING, run(manager, "EXPAND", "", false), "ERROR:ERROR_EXPANDING");
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
      expander.namespace = FOLDER;
      manager.set.accept(expander.build());
      // no resource ids: nothing to expand
      check(manager, PlaylistStatus.ERROR_EXPANDING, run(manager, "EXPAND", ""), "ERROR:ERROR_EXPANDING");
      // ServiceHost keeps the instance, so the work after CANCEL meets the flag that CANCEL set,
      // as work already running when it arrives does.
      check(manager, PlaylistStatus.ERROR_EXPANDING, run(manager, "CANCEL", null));
      // Both runs after CANCEL end as cancelled, one while expanding and one while loading.
      check(manager, PlaylistStatus.CANCELLED_EXPANDING, run(manager, "EXPAND", "", false),
          "ERROR:CANCELLED_EXPANDING");
      check(manager, PlaylistStatus.CANCELLED_LOADING, run(manager, "LOAD", "none.json", DAY),
          "ERROR:CANCELLED_LOADING");
    }
  }

  /** Starts the manager with this action, file name and max age or save flag; returns what it broadcast. */
  private List<String> run(Manager manager, String action, String filename, Object... extra) {
    Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
    intent.putExtra(EXTRA + "FILENAME", filename);
    // The type of extra[0] picks the extras. A Long is MAX_AGE_MILLISECS for LOAD; a Boolean adds
    // Audio372144's four array ids and the save flag for EXPAND; no extra leaves only FILENAME.
    if (extra.length > 0 && extra[0] instanceof Long) {
      intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (Long) extra[0]);
    } else if (extra.length > 0) {
      intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio372144_track_files);
      intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio372144_track_titles);
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio372144_track_descriptions);
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio372144_track_types);
      intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", (Boolean) extra[0]);
    }
    // heard is cleared before the start, and the returned copy is unaffected by later runs.
    heard.clear();
    app.startService(intent);
    host.deliver();
    return new ArrayList<>(heard);
  }

  private void check(Manager manager, PlaylistStatus status, List<String> broadcasts, String... expected) {
    // The prefix is the assertion message, so a failure names the manager.
    assertEquals(manager.prefix, Arrays.asList(expected), broadcasts);
    assertEquals(manager.prefix, status, manager.status.apply(app));
  }
}
