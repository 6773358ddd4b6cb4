/*
 * Robolectric tests that drive AudioCacheService through start intents, a bound instance and
 * direct calls. Results are checked through local broadcasts, files on disk and the saved cache
 * map. setUp fills the track bytes, starts a loopback HttpServer on a free port, registers a
 * recorder that turns each broadcast into a short string in heard, and binds the service until an
 * instance exists. Every url made is remembered so tearDown can remove its cache files, and stamp
 * keeps names and queries apart from other runs.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService as callers start and bind it, with a loopback server for the files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Namespace of the actions and extras that start() puts on its intents, and of the autoplay
   * action.
   */
  private static final String PREFIX = "com.elvezo.oldiesmusicringtonesoffline.";
  /**
   * Namespace of the broadcast actions and extras the recorder listens for, and of the save and
   * load intents.
   */
  private static final String EXAMPLE_PREFIX = "com.example.oldiesmusicringtonesoffline.";
  /**
   * Filled in setUp with i × 7 cast to byte (index 40 holds 280 − 256 = 24), so a shifted or cut
   * copy fails assertArrayEquals.
   */
  private static final byte[] TRACK = new byte[3000];

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each broadcast as "SUFFIX what", for example STATUS_CHANGE ERROR followed by the uri.
   */
  private final List<String> heard = new ArrayList<>();
  private final List<String> uris = new ArrayList<>();
  /**
   * Released once the slow handler has flushed its first kilobyte, so a cancel is sure to arrive
   * mid-transfer.
   */
  private final CountDownLatch slowStarted = new CountDownLatch(1);
  private final String stamp = String.valueOf(System.nanoTime());
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The subject of the entry is the first of FROM_URI, FILENAME and FILE that is present, with
      // STATUS put in front when given.
      String what = intent.getStringExtra(EXAMPLE_PREFIX + "extra.FROM_URI");
      what = what != null ? what : intent.getStringExtra(EXAMPLE_PREFIX + "extra.FILENAME");
      what = what != null ? what : intent.getStringExtra(EXAMPLE_PREFIX + "extra.FILE");
      if (intent.hasExtra(EXAMPLE_PREFIX + "extra.STATUS")) {
        what = intent.getStringExtra(EXAMPLE_PREFIX + "extra.STATUS") + " " + what;
      }
      // Keeps only the text after the last dot, so the SAVED broadcast action is recorded as
      // SAVED.
      heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + what);
    }
  };
  private HttpServer server;
  private ServiceHost host;
  private AudioCacheService cache;

  @Before
  public void setUp() throws IOException {
    for (int i = 0; i < TRACK.length; i++) {
      TRACK[i] = (byte) (i * 7);
    }
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Contexts match by path prefix, so /track.mp3 is served here; /missing.mp3 matches no context
    // and gets a 404.
    server.createContext("/track", ex -> reply(ex, "audio/mpeg", TRACK));
    server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
    server.createContext("/slow", this::slow);
    server.start();
    host = new ServiceHost(AudioCacheService.class);
    IntentFilter filter = new IntentFilter(EXAMPLE_PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    for (String kind : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED",
        "STATUS_CHANGE"}) {
      filter.addAction(EXAMPLE_PREFIX + "AudioCache.broadcast." + kind);
    }
    // Lets broadcasts that carry the default category still match, since all of an intent's
    // categories must be in the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder's serviceReference gives the running instance, so tests can call its methods
        // directly.
        cache = (AudioCacheService) ((LocalBinder<?>) service).serviceReference.get();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    // Robolectric lists the bind among started services; the system never starts the service with it.
    shadowOf(app).getNextStartedService();
    assertTrue(host.waitFor(() -> cache != null));
  }

  @After
  public void tearDown() {
    // Called directly so the service stops its work before the server and the files go away.
    cache.onDestroy();
    server.stop(0);
    for (String uri : uris) {
      String path = new AudioCacheMap(null).createPath(uri);
      new File(path).delete();
      new File(path + ".part").delete();
    }
  }

  @Test
  public void downloadStoresTheFileMarksTheMapSavesItAndAutoplays() throws Exception {
    String name = "cache" + stamp + ".dat";
    // Naming the cache file before the download makes the resulting SAVED broadcast carry this
    // name.
    cache.setCurrentFilename(name);
    String uri = url("/track.mp3");
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(PREFIX + "test.AUTOPLAY"),
        PendingIntent.FLAG_IMMUTABLE);
    start("DOWNLOAD", uri, autoplay);
    assertTrue(await("DOWNLOADED " + uri));
    assertTrue(await("SAVED " + name));
    String path = cache.getItemPath(uri);
    assertTrue(path.startsWith(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath()));
    assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItemStatus(uri).status);
    assertTrue(AudioCacheLoader.readMap(app, name).isCached(uri));
    // The autoplay PendingIntent sends a global broadcast, so it shows in the shadow's sent list
    // rather than in heard.
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (PREFIX + "test.AUTOPLAY").equals(i.getAction())));

    // A second request for the same uri finds the file cached and ends the foreground state.
    start("DOWNLOAD", uri, null);
    assertTrue(await("ALREADY_IN_CACHE " + uri));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void htmlPageOrErrorStatusEndsInError() {
    for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
      start("DOWNLOAD", uri, null);
      assertTrue(await("STATUS_CHANGE ERROR " + uri));
      // A failed download leaves no file at the item's path and is not counted as cached.
      assertFalse(new File(cache.getItemPath(uri)).exists());
      assertFalse(cache.isCached(uri));
    }
    // STATUS_CHANGE entries start with that word, so only the two plain ERROR broadcasts are
    // counted.
    assertEquals(2, heard.stream().filter(e -> e.startsWith("ERROR ")).count());
  }

  @Test
  public void cancellingARunningDownloadEndsCancelled() throws Exception {
    String uri = url("/slow.mp3");
    cache.download(uri, false, false, null);
    // The system runs the downloader's worker beside the main thread, so the cancel can reach it.
    host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    // Waits up to five seconds; the full slow reply would take about 100 × 50 ms, so the cancel
    // lands well before it ends.
    assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
    cache.cancelDownload(uri);
    assertTrue(await("STATUS_CHANGE CANCELLED " + uri));
    assertEquals(CacheItem.Status.CANCELLED, cache.getItemStatus(uri).status);
    // Neither the finished file nor its .part file may remain after a cancel.
    assertFalse(new File(cache.getItemPath(uri)).exists());
    assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
  }

  @Test
  public void deleteRemovesTheFileOrOnlyResetsTheMap() {
    String kept = url("/track.mp3");
    // Same path, but url() appends uris.size(), so the two queries end in stamp0 and stamp1 and
    // name different items.
    String lost = url("/track.mp3");
    start("DOWNLOAD", kept, null);
    start("DOWNLOAD", lost, null);
    assertTrue(await("DOWNLOADED " + kept) && await("DOWNLOADED " + lost));
    File file = new File(cache.getItemPath(kept));
    assertTrue(file.exists());
    // Removing this file by hand means its DELETE has no file to remove.
    assertTrue(new File(cache.getItemPath(lost)).delete());
    start("DELETE", kept, null);
    start("DELETE", lost, null);
    assertTrue(await("DELETED " + kept));
    assertFalse(file.exists());
    for (String uri : new String[] {kept, lost}) {
      assertFalse(cache.isCached(uri));
      assertEquals(CacheItem.Status.READY, cache.getItemStatus(uri).status);
    }
    // Only an actual file removal is broadcast; the other item is just reset in the map.
    assertFalse(heard.contains("DELETED " + lost));
  }

  @Test
  public void cacheMapRoundTripsThroughItsFile() throws Exception {
    String name = "cache" + stamp + ".dat";
    String old = "old" + stamp + ".dat";
    String uri = "http://127.0.0.1/a.mp3";
    // items gathered before any file is named go into the named map
    cache.setItemDownloaded(uri, true);
    cache.setItemProgress(uri, 42);
    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
    cache.setCurrentFilename(name);
    // The name is new, so loading it finds no file, while the items set earlier stay in the map.
    assertTrue(await("FILE_NOT_FOUND " + name));
    assertTrue(cache.isCached(uri));

    Intent save = new Intent(EXAMPLE_PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
    // Called directly rather than through startService, so the save begins before the status
    // change below.
    cache.onStartCommand(save, 0, 1);
    // a change made while the save runs is saved by the next save of changes
    Thread.sleep(5);
    cache.setItemStatus(uri, CacheItem.Status.PAUSED);
    assertTrue(await("SAVED " + name));
    // The file holds the progress set before the save.
    assertEquals(42, AudioCacheLoader.readMap(app, name).getItem(uri).progress);
    app.startService(save.putExtra(EXAMPLE_PREFIX + "extra.ONLY_IF_CHANGED", true));
    // Exactly two SAVED entries: the first save and this one, which writes because PAUSED was set
    // after the first save began.
    assertTrue(host.waitFor(() -> heard.stream().filter(("SAVED " + name)::equals).count() == 2));

    // the downloaded record in the file wins over the current one that is not
    cache.setItemDownloaded(uri, false);
    // Reloads the saved file, whose downloaded flag for the uri is still true.
    app.startService(new Intent(EXAMPLE_PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
        .putExtra(EXAMPLE_PREFIX + "extra.FILENAME", name));
    assertTrue(await("LOADED " + name));
    assertTrue(cache.isCached(uri));

    // an older cache file is merged into the current map, then deleted
    AudioCacheMap older = new AudioCacheMap(null);
    older.setDownloaded("http://127.0.0.1/b.mp3", true);
    AudioCacheSaver.writeMap(app, old, older);
    // old holds only b.mp3; after the merge both that item and the earlier one are cached.
    cache.loadCache(old);
    assertTrue(await("LOADED " + old));
    assertTrue(cache.isCached("http://127.0.0.1/b.mp3") && cache.isCached(uri));
    assertTrue(host.waitFor(() -> !app.getFileStreamPath(old).exists()));
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
    String first = "first" + stamp + ".dat";
    cache.setCurrentFilename(first);
    String uri = url("/track.mp3");
    cache.download(uri, false, false, null);
    // Switching files mid-download must not move the item's record away from the file current when
    // it started.
    cache.setCurrentFilename("second" + stamp + ".dat");
    assertTrue(await("DOWNLOADED " + uri));
    AudioCacheMap map = AudioCacheLoader.readMap(app, first);
    assertTrue(map.isCached(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(uri));
    // The path stored in that map leads to the complete downloaded bytes.
    assertArrayEquals(TRACK, Files.readAllBytes(new File(map.getPath(uri)).toPath()));
  }

  private String url(String path) {
    // With stamp 123 and two urls made already, /track.mp3 gives ...:port/track.mp3?1232; each
    // call grows uris, so every call yields a different uri.
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path + "?" + stamp + uris.size();
    uris.add(uri);
    return uri;
  }

  private void start(String action, String uri, PendingIntent autoplay) {
    Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
    intent.putExtra(PREFIX + "extra.FROM_URI", uri);
    if (autoplay != null) {
      // Autoplay needs both the flag and the PendingIntent to fire.
      intent.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
    }
    app.startService(intent);
  }

  private boolean await(String event) {
    return host.waitFor(() -> heard.contains(event));
  }

  private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // A fixed length equal to the body, so the client knows when the file ends.
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  // 100 KB in 1 KB pieces, 50 ms apart, until the client goes away
  private void slow(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    // The declared length matches the 100 writes of 1024 bytes below.
    exchange.sendResponseHeaders(200, 100 * 1024);
    try (OutputStream out = exchange.getResponseBody()) {
      for (int i = 0; i < 100; i++) {
        out.write(new byte[1024]);
        out.flush();
        slowStarted.countDown();
        // The pause makes the reply last long enough to be cancelled.
        Thread.sleep(50);
      }
    } catch (IOException | InterruptedException e) {
      // A write fails once the client disconnects, and the exchange is then closed instead of
      // writing the rest.
      exchange.close();
    }
  }
}
