/*
 * Drives AudioService through the real screens under Robolectric. Each test opens a screen with
 * open, acts through tapRow, click or menu, and lets simulated time pass with later before it
 * reads the service and the views. Every helper that acts ends with host.deliver(), so whatever
 * ServiceHost holds from the action is handed on before the next check. The shadow player set in
 * setUp makes the timing exact, so every wait is sized from the 100 ms preparation and the 5000 ms
 * track. The fields screen and service are shared by all helpers, and open replaces screen each
 * time it runs.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback through AudioService, from the screens' rows, buttons, seek bar and menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
  /**
   * Shared prefix for the service's intent extras and for the name of the screens' preferences
   * file.
   */
  private static final String PREFIX = "com.elvezo.oldiesmusicringtonesoffline.";
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceHost host;
  private AudioService service;
  private Activity screen;

  @Before
  public void setUp() {
    // Every track lasts 5 s and is prepared in 100 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
    // The host is built before any screen opens; the assertions read the service instance it hosts
    // directly.
    host = new ServiceHost(AudioService.class);
    service = host.service(AudioService.class);
  }

  /** A tapped row plays; the title line, pause button, seek bar and times follow. */
  @Test
  public void tappingRowPlaysTrackAndControlsFollow() {
    open(Audio372141.class, -1);
    tapRow(1);
    // 200 ms covers the 100 ms preparation, so the track is already playing when it is checked.
    later(200);
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals("Jukebox Bell", text(R.id.track_title));
    assertPlayButtonShown(false);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The bar's range is the track's 5000 ms length, and the total time shows that length as
    // minutes and seconds.
    assertEquals(5000, bar.getMax());
    assertEquals("0:05", text(R.id.time_total));
    later(2000);
    // Progress follows play time: about 2100 ms have played by now, and the current time shows
    // only whole seconds, 0:02.
    assertTrue(bar.getProgress() >= 2000);
    assertEquals("0:02", text(R.id.time_current));
  }

  /** Pause, play, next, previous and the stop item act on the service only while it plays this list. */
  @Test
  public void buttonsActOnServiceOnlyWhenItPlaysThisList() {
    open(Audio372141.class, -1);
    tapRow(0);
    // 1200 ms is 100 ms of preparation plus about 1100 ms of play, so a position of at least 1000
    // after PLAY proves it resumed rather than restarted from 0.
    later(1200);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, service.getState());
    assertPlayButtonShown(true);
    click(R.id.play);
    assertEquals(AudioService.State.Playing, service.getState());
    assertTrue(service.getPosition() >= 1000);
    // The list is row 0 Doo-Wop Chime, row 1 Jukebox Bell and row 2 Sock Hop Tone, so next from
    // row 0 lands on row 1 and previous goes back to row 0.
    click(R.id.next);
    later(200);
    assertEquals("Jukebox Bell", text(R.id.track_title));
    click(R.id.prev);
    later(200);
    assertEquals("Doo-Wop Chime", service.getTitle());
    assertTrue(service.isPlaying());
    menu(R.id.stop);
    assertEquals(AudioService.State.Stopped, service.getState());

    // The service holds another list: next and previous move only this list's current track.
    Playlist other = new Playlist.PlaylistExpander("other", "other")
        .addStreams(new String[] {"a.wav", "b.wav"}, null, null, null).build();
    service.setPlaylist(other);
    click(R.id.next);
    click(R.id.next);
    // After the stop the highlight sat on row 0. Two nexts move it to row 2 and one previous moves
    // it back to row 1, while the other list's index and the stopped state stay as they were.
    assertTrue(row(2).isActivated());
    click(R.id.prev);
    assertTrue(row(1).isActivated());
    assertEquals(0, other.getCurrentIndex());
    assertEquals(AudioService.State.Stopped, service.getState());
  }

  /** Dragging seeks, a paused track blinks the time, STOP resets the controls to "no track". */
  @Test
  public void seekBarSeeksPausedTimeBlinksAndStopResetsControls() {
    open(Audio372141.class, -1);
    tapRow(0);
    later(200);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // Calls the bar's listener as a user drag to 3000 ms would, since fromUser is true; later(0)
    // then runs what the drag posted on the main looper.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
    later(0);
    assertEquals(3000, service.getPosition());
    assertEquals("0:03", text(R.id.time_current));
    click(R.id.pause);
    View time = screen.findViewById(R.id.time_current);
    // While paused, the current time toggles every 500 ms: it is hidden after the first half
    // second and shown again after the next.
    later(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    later(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    later(500);
    menu(R.id.stop);
    // A full second after STOP the time is still shown, so the blinking ended with the stop.
    later(1000);
    assertEquals(View.VISIBLE, time.getVisibility());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, bar.getProgress());
    assertPlayButtonShown(true);
  }

  /** Shuffle and repeat (buttons and menu) are kept, shown, and followed at a track's end. */
  @Test
  public void shuffleAndRepeatAreKeptShownAndFollowedAtTrackEnd() {
    open(Audio372141.class, -1);
    // Mode 0 is Context.MODE_PRIVATE; the screens keep PLAYLIST_MODE and REPEAT_MODE in this file
    // as enum names.
    SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", 0);
    ImageView play = screen.findViewById(R.id.play);
    ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.Order.SHUFFLE, service.getShuffleMode());
    // While shuffle is on, its indicator takes the play button's colour filter; once it is off,
    // the two filters differ.
    assertEquals(play.getColorFilter(), shuffle.getColorFilter());
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.Order.SHUFFLE, service.getShuffleMode());
    assertTrue(menuItemChecked(R.id.shuffle_mode_on));
    menu(R.id.shuffle_mode_off);

    ImageView repeat = screen.findViewById(R.id.indicator_repeat);
    // Each click moves the repeat mode one step along ONE_TRACK, ALL_TRACKS, OFF, and the service
    // follows each step; the third click is back at OFF.
    String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
    // ALL_TRACKS and OFF share one icon, so the icon check tells only ONE_TRACK apart.
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
        R.drawable.ic_repeat_black_24dp};
    for (int i = 0; i < cycle.length; i++) {
      click(R.id.indicator_repeat);
      assertEquals(cycle[i], prefs.getString("REPEAT_MODE", null));
      assertEquals(cycle[i], service.getRepeatMode().name());
      assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
    // The end of the last track: ONE_TRACK replays it, ALL_TRACKS wraps, OFF stops.
    menu(R.id.repeat_mode_single);
    assertTrue(menuItemChecked(R.id.repeat_mode_single));
    tapRow(2);
    // 5300 ms covers the 100 ms preparation, the 5000 ms track and a margin, so the end has passed
    // and the replay is less than 1000 ms in.
    later(5300);
    assertEquals("Sock Hop Tone", service.getTitle());
    assertTrue(service.isPlaying() && service.getPosition() < 1000);
    menu(R.id.repeat_mode_all);
    // Starting from the replay's early position, 5100 ms reach the end of the last track, and
    // ALL_TRACKS then wraps to row 0.
    later(5100);
    assertEquals("Doo-Wop Chime", text(R.id.track_title));
    assertTrue(service.isPlaying());
    menu(R.id.repeat_mode_off);
    // Tapping row 2 again restarts the last track, so its end is met with repeat off.
    tapRow(2);
    later(5300);
    assertEquals(AudioService.State.Stopped, service.getState());
  }

  /** The AutoPlayTrack extra plays its track once the service and the list are ready. */
  @Test
  public void autoPlayTrackPlaysOnceServiceAndListAreReady() {
    // Audio372144's list arrives from its manager after the service is bound.
    open(Audio372144.class, 3);
    // waitFor polls playing, which advances the clock 50 ms per poll, so the wait both passes time
    // and checks the state; track 3 of Audio372144 is Soda Fountain Buzz.
    assertTrue(host.waitFor(this::playing));
    assertEquals("Soda Fountain Buzz", text(R.id.track_title));
    // Audio372141's list is there before the service is bound.
    open(Audio372141.class, 2);
    // The title is part of the condition because the service is still playing the first screen's
    // track, which would satisfy playing() at once.
    assertTrue(host.waitFor(() -> playing() && "Sock Hop Tone".equals(service.getTitle())));
    assertEquals("Sock Hop Tone", text(R.id.track_title));
  }

  /** A player error reaches the title line through the ERROR broadcast. */
  @Test
  public void serviceErrorShowsItsMessageOnTitleLine() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 100);
      // The error fires 1000 ms into play with what MEDIA_ERROR_UNKNOWN (1) and extra
      // MEDIA_ERROR_IO (-1004), the two numbers that the title line shows in parentheses.
      info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      return info;
    });
    open(Audio372141.class, -1);
    tapRow(0);
    // 1500 ms covers the 100 ms preparation and the 1000 ms offset of the error.
    later(1500);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals("Unable to play Doo-Wop Chime (1, -1004)", text(R.id.track_title));
  }

  /** A PLAY for a list the service lacks sends its load intent and plays once the list is loaded. */
  @Test
  public void playForListNotHeldLoadsItThenPlaysTheTrack() throws Exception {
    Playlist list = audio372141List();
    // The list is saved under the file name that the load intent carries, so the manager started
    // through the PendingIntent can read it.
    new Playlist.PlaylistLoader(list).save(app, "Audio372141_playlist.json");
    Intent load = Audio372141_PlaylistManager.createLoadIntent(app, "Audio372141_playlist.json");
    // The service is given no list here, so it can play only after the list arrives through
    // PLAYLIST_LOAD_INTENT; TRACK_INDEX 1 then picks Jukebox Bell.
    app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
        .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
        .putExtra(PREFIX + "extra.PLAYLIST_ID", list.id)
        .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
    assertTrue(host.waitFor(this::playing));
    assertEquals(list.id, service.getPlaylist().id);
    assertEquals("Jukebox Bell", service.getTitle());
  }

  /** A pause while preparing holds the track; PLAY of the loaded track resumes, never restarts. */
  @Test
  public void pauseWhilePreparingHoldsTrackAndPlayOfLoadedTrackResumesIt() {
    service.setPlaylist(audio372141List());
    // PAUSE arrives before the 100 ms preparation ends, so 300 ms later the track is held as
    // Paused at position 0 instead of playing.
    command(service.getPlayAction());
    command(service.getPauseAction());
    later(300);
    assertEquals(AudioService.State.Paused, service.getState());
    assertEquals(0, service.getPosition());
    // This PLAY resumes the held track; the second PLAY, sent while the same track plays, must
    // keep the position past 1000 ms instead of restarting.
    command(service.getPlayAction());
    later(1000);
    command(service.getPlayAction());
    assertTrue(service.isPlaying());
    assertTrue(service.getPosition() >= 1000);
  }

  /**
   * Builds the list the Audio372141 screen shows, from its four resource arrays, with the
   * namespace set to the folder its tracks come from.
   */
  private Playlist audio372141List() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.namespace = "Audio372141/playlist_839073_731979_372141";
    return expander.setResources(app, R.array.Audio372141_track_files, R.array.Audio372141_track_titles,
        R.array.Audio372141_track_descriptions, R.array.Audio372141_track_types).build();
  }

  /**
   * Sends a bare action with no extras to AudioService, then delivers it.
   */
  private void command(String action) {
    app.startService(new Intent(action, null, app, AudioService.class));
    host.deliver();
  }

  /**
   * A negative autoPlayTrack leaves the AutoPlayTrack extra out. The wait holds until the list has
   * rows, because a list can arrive after setup returns.
   */
  private void open(Class<? extends Activity> type, int autoPlayTrack) {
    Intent intent = new Intent(app, type);
    if (autoPlayTrack >= 0) {
      intent.putExtra("AutoPlayTrack", autoPlayTrack);
    }
    screen = Robolectric.buildActivity(type, intent).setup().get();
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    assertTrue(host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0));
  }

  /**
   * index is a child position in the recycler; ScreensTest.rows runs on the recycler first, as it
   * does in every row lookup in these tests.
   */
  private View row(int index) {
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    ScreensTest.rows(recycler);
    return recycler.getChildAt(index);
  }

  private void tapRow(int index) {
    row(index).performClick();
    host.deliver();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    host.deliver();
  }

  private void menu(int id) {
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    host.deliver();
  }

  /**
   * The menu is invalidated and the looper run so that the checked states are rebuilt from the
   * current modes before they are read.
   */
  private boolean menuItemChecked(int id) {
    screen.invalidateOptionsMenu();
    later(0);
    Menu menu = shadowOf(screen).getOptionsMenu();
    return menu.findItem(id).isChecked();
  }

  /**
   * Advances the main looper's clock by ms and runs everything that falls due, then delivers;
   * later(0) runs only what is already due.
   */
  private void later(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    host.deliver();
  }

  /** Lets 50 ms of play time pass (the player prepares in 100 ms), then tells whether it plays. */
  private boolean playing() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return service.isPlaying();
  }

  /**
   * Exactly one of play and pause is shown, and the other is GONE, not merely invisible.
   */
  private void assertPlayButtonShown(boolean shown) {
    assertEquals(shown ? View.VISIBLE : View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(shown ? View.GONE : View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}
