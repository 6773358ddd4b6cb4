package com.elvezo.oldiesmusicringtonesoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control strip and as the selection and context-menu listener
 * of the PlaylistAdapter that refreshList creates with this activity, so row taps arrive in
 * onTrackSelected and long presses in onTrackContextMenu.
 */
public class Audio372141 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

  /**
   * Group ids for the track context menu. onTrackContextMenu adds each entry with one of these as
   * its group and the row position as its item id, so onContextItemSelected dispatches on
   * getGroupId and treats getItemId as the track index.
   */
  private static final int MENU_TRACK_INFO = 6;

  /**
   * The three set-as group ids double as the runtime permission request code passed by
   * ensureStorageThenSetAs, which is why onRequestPermissionsResult switches on them; they must
   * stay distinct from SETTINGS_PERMISSION_REQUEST and from each other.
   */
  private static final int RINGTONE_SET_RINGTONE = 1;
  private static final int RINGTONE_SET_NOTIFICATION_SOUND = 2;
  private static final int RINGTONE_SET_ALARM_SOUND = 3;
  private static final int MENU_SHARE = 4;

  /**
   * Groups for download, playback and cache actions, handled in the switch at the end of
   * onContextItemSelected; a group not matched there is passed to the base class.
   */
  private static final int MENU_DOWNLOAD = 11;
  private static final int MENU_DOWNLOAD_QUIET = 12;
  private static final int MENU_DOWNLOAD_CANCEL = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_PLAY_CACHED = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
   * playlist, reapply the stored repeat and shuffle modes and hand the list to the service; only
   * LOADED also saves it and refreshes the controls, while EXPANDED and an ERROR_EXPANDING status
   * stop the refresh spinner started by expandPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced: the service is switched to the new list
        // only when it has no list or is playing the list this screen showed until now. Computing
        // it after the swap would compare the service's list against the incoming one instead.
        boolean syncTracks = audioService != null && (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist));
        // Captured before the swap, so a fallback to the playlist's own mode would use the old
        // list; the stored preference is consulted first either way.
        Playlist.Repeat repeatMode = getRepeatMode();
        Playlist.Order order = getShuffleMode();
        Playlist currentPlaylist = Audio372141_PlaylistManager.getCurrentPlaylist();
        // A null current playlist from the manager leaves the screen and the service unchanged.
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          // syncServicePlaylist may already have given the service the new list; the explicit
          // setPlaylist further down applies it again only when syncTracks is true.
          syncServicePlaylist(playlist);

          // This includes re-syncing the playlist state
          refreshList();

          // The indicators are redrawn from the stored modes, the same values just copied into the
          // playlist.
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // save the playlist so we re-read it next time
          savePlaylist();
          if (syncTracks) {
            audioService.setPlaylist(playlist);
            // Every hand-over of a playlist to the service in this activity resets startOffset to
            // 0 alongside setPlaylist.
            audioService.startOffset = 0;
          }
          updateControls();
          // A paused track on this screen's list restarts the blinking time label, matching what
          // the Paused broadcast does.
          if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not supply a saved list, so a fresh expansion is requested;
        // expandPlaylist also starts the refresh spinner.
        expandPlaylist();
      } else if ("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncTracks = audioService != null && (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist));
        Playlist.Repeat repeatMode = getRepeatMode();
        Playlist.Order order = getShuffleMode();
        Playlist currentPlaylist = Audio372141_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncServicePlaylist(playlist);
          // This includes re-syncing the playlist state
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (syncTracks) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
          }
        }
        // Runs whether or not a playlist arrived, so the spinner does not stay up after an
        // expansion result.
        endRefreshProgress();
      } else if ("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing special to do here
      } else if ("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant; valueOf throws
        // IllegalArgumentException for any other name. Only an expansion error needs cleanup,
        // ending the spinner, while load and save errors leave the screen as it is.
        String status = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              endRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache service's per-track records with the files on disk and with what the
   * audio service is doing, on a background thread. The result is a Boolean telling onPostExecute
   * whether any record changed and the list needs rebinding. The activity field must be set before
   * execute, since doInBackground dereferences it without a check.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio372141 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object... params) {
      // Only this local copy is null-checked; the loops below read activity.playlist again on each
      // use.
      Playlist list = activity.playlist;
      boolean needUpdate = false;

      if (list != null && activity.cacheService != null) {
        // Both policies are sampled once per run. When caching is not allowed, every downloaded
        // marker is treated as stale and cleared, because the file check below is always combined
        // with allowDownload.
        boolean allowDownload = NetworkPolicy.isCacheAllowed();
        boolean autodownloadAllowed = NetworkPolicy.isAutoDownloadAllowed();

        AudioCacheService cache = activity.cacheService;

        // With the audio service bound the pass also tracks playback: only the item matching the
        // service's current item on the same playlist gets PLAYING, STREAMING or PAUSED, and any
        // other item still marked PLAYING or STREAMING is set to STOPPED.
        if (activity.audioService != null) {
          boolean samePlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list the current item is AudioItem.empty(); isCurrent
          // is only ever used together with samePlaylist, so its value matters only when the lists
          // are the same.
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          // The loop stops early when the task is cancelled, as onStop does; records already
          // changed in this run stay changed.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            // Null entries are skipped; cache records are keyed by the item's uri.
            if (item == null) {
              continue;
            }
            String key = item.uri;
            boolean isCurrent = item.matches(current);
            if (cache.isKnown(key)) {
              CacheItem cacheItem = cache.getItemStatus(key);

              // Two inconsistencies are repaired. A record marked downloaded whose file is gone,
              // or whose caching is not allowed, loses the marker; a record whose status says
              // DOWNLOADED but is not marked gets marked when the file exists and caching is
              // allowed, and otherwise drops to NONE. Example: status DOWNLOADED, file present,
              // caching allowed leads to setItemDownloaded(key, true) and needUpdate true.
              if (cacheItem.downloaded) {
                // clear the marker when the local file is unusable
                if (!(allowDownload && activity.cachedFileExists(cacheItem.path))) {
                  cache.setItemDownloaded(key, false);
                  needUpdate = true;
                }
              } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                if (allowDownload && activity.cachedFileExists(cacheItem.path)) {
                  cache.setItemDownloaded(key, true);
                } else {
                  cache.setItemStatus(key, CacheItem.Status.NONE);
                }
                needUpdate = true;
              }

              CacheItem.Status status = cacheItem.status;
              // Queued remote items are handed to downloadQuietly when auto-download is allowed;
              // live sources are never downloaded. A PLAYING or STREAMING record for an item the
              // service is no longer on becomes STOPPED.
              if (autodownloadAllowed && status == CacheItem.Status.QUEUED) {
                if (item.isRemote() && !item.source.isLive()) {
                  cache.downloadQuietly(item.uri);
                }
              } else if ((status == CacheItem.Status.PLAYING ||
                  status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                // no longer playing
                cache.setItemStatus(key, CacheItem.Status.STOPPED);
                needUpdate = true;
              }
            }

            // Applied after the record checks, and also for items the cache does not know. When
            // the service is neither playing nor paused, continue leaves both the record and
            // needUpdate untouched.
            if (samePlaylist && isCurrent) {
              // set current item's status
              CacheItem.Status playingStatus;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playingStatus = CacheItem.Status.STREAMING;
                } else {
                  playingStatus = CacheItem.Status.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                playingStatus = CacheItem.Status.PAUSED;
              } else {
                continue;
              }
              cache.setItemStatus(key, playingStatus);
              needUpdate = true;
            }
          }
        } else {
          // service is not bound
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String key = item.uri;
            if (cache.isKnown(key)) {
              CacheItem cacheItem = cache.getItemStatus(key);
              // Same repair as the bound branch, written with continue: a valid download, or a
              // record whose status is not DOWNLOADED, needs no change, and every other known
              // record sets needUpdate.
              if (cacheItem.downloaded) {
                if (allowDownload && activity.cachedFileExists(cacheItem.path)) {
                  continue;
                }
                cache.setItemDownloaded(key, false);
              } else {
                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                  continue;
                }
                if (allowDownload && activity.cachedFileExists(cacheItem.path)) {
                  cache.setItemDownloaded(key, true);
                } else {
                  cache.setItemStatus(key, CacheItem.Status.NONE);
                }
              }
              needUpdate = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cache = activity.cacheService;
      }

      // Boxed so it fits AsyncTask's Object result type; onPostExecute unboxes it.
      return Boolean.valueOf(needUpdate);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Nothing is redrawn when the task was cancelled, when no record changed, or when the
      // recycler view is not set; notifyDataSetChanged rebinds every row.
      Boolean doUpdate = (Boolean) result;
      if (!isCancelled() && doUpdate && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Receives playback broadcasts from the audio service and mirrors them in the control strip.
   * Updates arriving while the service plays a list other than the one shown are dropped, because
   * the controls describe only this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrent()) {
        // not interested in updates for other playlists
        return;
      }

      if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra is the name of a State constant, turned back into the enum with valueOf.
        String stateName = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.STATE");
        intent.getIntExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
        AudioService.State state = AudioService.State.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title and the pause button at once and zeros the position
          // before any POSITION_CHANGED arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // reset progress
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // The title is blanked unless it already shows the no-track text, so that text
            // survives a stop.
            if (mStatusText != null &&
                !mStatusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateControls reads duration and position from the service and schedules
            // progressUpdater while playing.
            updateControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            // Paused shows the play button and starts the blinking of the current-time label;
            // Preparing, Stopped and Playing stop it again.
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // Every state change rebinds the list so rows can reflect the new state. recyclerView is
        // set in onCreate, before onStart registers this receiver.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same unit as the seek bar's max, which updateControls takes from
          // getDuration; TimeFormatter turns it into the label, 0:00 for zero.
          int position = intent.getIntExtra("com.elvezo.oldiesmusicringtonesoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the no-track string. A non-empty text is replaced by an
        // empty title while the service is stopped and the current title is something other than
        // the no-track text; when the title is null or already the no-track text, the incoming
        // text is shown even while stopped.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
              mStatusText != null &&
              !mStatusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.ERROR".equals(action)) {
        // An error replaces the title with its message; a missing message leaves the title
        // unchanged.
        String message = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  @Override
  public void onTrackSelected(int position) {
    // Negative positions are ignored; any other value goes to playTrack, which also makes it the
    // playlist's current index.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onTrackContextMenu(ContextMenu menu, int position) {
    // Builds the long-press menu for one row whose index the playlist accepts. The header is the
    // track title, or a generic title for a null item, and the info entry is only added for a
    // non-null item. The set-as and share entries depend on their enable flags, and the ringtone
    // entry also on hasPhoneService.
    if (playlist != null && playlist.hasIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(RINGTONE_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(RINGTONE_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(RINGTONE_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  // AndromoActivity methods

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio372141_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns from the system write-settings screen opened by ensureWriteSettings. Only
    // canWriteSettings is consulted, not the result code: when the permission is now granted and a
    // choice is still parked, the flow continues to the storage step with the same action and
    // track; otherwise the parked choice is dropped.
    switch (requestCode) {
      case SETTINGS_PERMISSION_REQUEST:
        if (canWriteSettings()) {
          if (mPendingRingtone != -1 && mPendingTrackIndex != -1) {
            ensureStorageThenSetAs(mPendingRingtone, mPendingTrackIndex);
          }
        } else {
          mPendingRingtone = -1;
          mPendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play first hands this screen's playlist to the service, so the service plays this list,
      // then asks it to start at the playlist's current index, or 0 when there is no playlist.
      // Nothing happens before the service is bound.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startOffset = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              Audio372141.this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
              Audio372141.this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              Audio372141.this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is playing this list, prev and next are sent to the service; otherwise
        // only the local cursor moves and the list is redrawn, without starting playback.
        if (isPlayingCurrent()) {
          startService(new Intent(audioService.getPrevAction(), null, Audio372141.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrent()) {
          startService(new Intent(audioService.getNextAction(), null, Audio372141.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.Advance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; the setter applies the order, stores it
        // and shows the toast text.
        Playlist.Order order = getShuffleMode();
        if (order == Playlist.Order.SEQUENTIAL) {
          setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        Playlist.Repeat mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onTrackContextMenu, so -1 means an entry without a
    // position and goes straight to the base class.
    final int itemId = item.getItemId();
    Intent intent;
    RecyclerView.Adapter adapter;
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    // Each set-as choice first needs the write-settings permission. With it the flow goes directly
    // to the storage step; without it ensureWriteSettings asks, and onActivityResult resumes after
    // the settings screen.
    if (groupId == RINGTONE_SET_RINGTONE) {
      if (ringtoneMenuEnabled) {
        if (canWriteSettings()) {
          ensureStorageThenSetAs(RINGTONE_SET_RINGTONE, itemId);
        } else {
          ensureWriteSettings(RINGTONE_SET_RINGTONE, itemId);
        }
      }
    } else if (groupId == RINGTONE_SET_NOTIFICATION_SOUND) {
      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          ensureStorageThenSetAs(RINGTONE_SET_NOTIFICATION_SOUND, itemId);
        } else {
          ensureWriteSettings(RINGTONE_SET_NOTIFICATION_SOUND, itemId);
        }
      }
    } else if (groupId == RINGTONE_SET_ALARM_SOUND) {
      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          ensureStorageThenSetAs(RINGTONE_SET_ALARM_SOUND, itemId);
        } else {
          ensureWriteSettings(RINGTONE_SET_ALARM_SOUND, itemId);
        }
      }
    } else if (groupId == MENU_SHARE) {
      if (shareMenuEnabled) {
        // Shares a text/plain description of the row's track via ACTION_SEND. describeItem builds
        // the text, with the accent name as fallback when the text is empty. A missing playlist or
        // item shows an error toast instead of sending.
        int errorResId = 0;
        intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            String text = describeItem(audioItem);
            if (text.length() == 0) {
              String accent = ResourceNames.getAccentName(this, defaultAccent);
              text = getString(R.string.listening_to, accent);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          } else
            errorResId = R.string.error_could_not_get_selected_item;
        } else
          errorResId = R.string.error_no_playlist;
        if (intent != null) {
          startActivity(intent);
        } else if (errorResId != 0)  {
          Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
        }
      }
    } else if (groupId == MENU_TRACK_INFO) {
      // Remembers the item and shows the progress dialog; onPrepareDialog picks the item up from
      // mPendingItem and starts the metadata load.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.source.isLive();
          mPendingItem = audioItem;
          showDialog(DIALOG_TRACK_PROGRESS);
        }
      }
    } else {
      switch (groupId) {
        case MENU_PLAY:
        case MENU_PLAY_CACHED:
          playTrack(itemId);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        case MENU_PAUSE:
          // Pause and stop act only when the service is playing this very list and the row is
          // playable; otherwise the choice is ignored.
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isPlayable(itemId)) {
            audioService.startOffset = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case MENU_STOP:
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isPlayable(itemId)) {
            audioService.startOffset = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case MENU_REWIND:
          // Rewind resets the stored progress for the row. If the service plays this list and the
          // row is playable the player also seeks to 0; otherwise only the cache record is reset,
          // and only while the cache service is bound. The list is redrawn when either happened.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isPlayable(itemId)) {
              audioService.startOffset = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);
              changed = true;
            }
            if (changed) {
              adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_DOWNLOAD:
          // Download-and-play for remote, non-live tracks. An intent that starts AudioService on
          // this track is wrapped in a PendingIntent and handed to the cache service as its
          // autoplay intent.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
              // Two request codes come from IdGenerator so the play PendingIntent and the nested
              // load PendingIntent never match each other or an earlier one; a PendingIntent with
              // an equal intent and request code would otherwise be reused.
              int requestCode = IdGenerator.nextId();
              Intent playIt;
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              playIt = new Intent("com.elvezo.oldiesmusicringtonesoffline.audio.action.PLAY", null, this, AudioService.class);
              playIt.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TRACK_INDEX", itemId);
              playIt.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
              // The extras carry the playlist id, the manager's action prefix, the title when
              // present, and a PendingIntent that asks the manager to load the saved playlist
              // file.
              if (currentPlaylist != null) {
                playIt.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIt.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio372141_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIt.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TITLE", title);
              }
              Intent playlistLoadIntent = Audio372141_PlaylistManager.createLoadIntent(Audio372141.this, "Audio372141_playlist.json");
              playIt.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(Audio372141.this, IdGenerator.nextId(),
                  playlistLoadIntent,
                  0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIt, 0);
              // A null PendingIntent ends the case with a toast; break only leaves the switch, so
              // the method still reports the item as handled.
              if (pendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
              }
              // With the cache service bound the download is requested directly; otherwise the
              // cache service is started with a DOWNLOAD intent carrying the uri, the autoplay
              // flag and the autoplay intent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, pendingIntent);
              } else {
                intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY", true);
                intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case MENU_DOWNLOAD_QUIET:
          // Quiet download has the same eligibility checks but no autoplay intent, and the
          // fallback intent sets AUTOPLAY to false.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
              if (cacheService != null) {
                cacheService.downloadQuietly(audioItem.uri);
              } else {
                intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case MENU_DOWNLOAD_CANCEL:
          // Cancelling needs the bound cache service; there is no start-service path for it.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case MENU_DELETE:
          // Deletes the cached copy, directly or through a DELETE intent when the cache service is
          // not bound.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              } else {
                intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    // Every handled group, including ones whose checks failed, reports the item as consumed.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Setup order matters: the control strip is inflated from its ViewStub before the buttons are
    // looked up, the recycler view and layout manager exist before refreshList can run, and saved
    // state is restored before the playlist decision so the track-info flags can change the saved
    // list's maximum age.
    super.onCreate(savedInstanceState);

    // The receivers registered in onStart use this local broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    boolean showingTrackInfo = false;

    setToolbarTitle(R.string.Audio372141_activity_title);

    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated layout's own id in place instead of replacing it.
      controls.setInflatedId(View.NO_ID);
      View view = controls.inflate();
      if (view == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons switches their visibility;
    // the other buttons only need this activity as their listener.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip a full relayout when the adapter's contents change.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means unresolved; share texts fall back to this accent's name.
    if (defaultAccent == -1) {
      defaultAccent = ResourceNames.getDefaultAccent(this);
    }

    // Restores the track-info dialog state, the last live uri that gave no metadata, the title
    // text and the refresh flags. A saved pending item means a metadata load was running, so the
    // track info counts as showing.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      mShowingTrackInfo = showingTrackInfo;
      mLastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
      mPendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
      if (mPendingItem != null)
        showingTrackInfo = true;
      mTrackTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      mTrackAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      mTrackArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      mTrackYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      mTrackShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      mTrackDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      mTrackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
      mStatusText = savedInstanceState.getString(SAVED_CURRENT_STATUS);
      if (mStatusText != null) {
        setTrackTitle(mStatusText);
      }
      progressActive = savedInstanceState.getBoolean(SAVED_REFRESH_PROGRESS_ACTIVE);
      refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is a track index to start once both the playlist and the service are ready;
      // -1 means none, and refreshList or onServiceConnected consume it.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // refreshList and onServiceConnected only start track 0 when this flag is set.
    refreshPending = false;
    // While the manager is idle, an expandable playlist is loaded from its saved file and a
    // non-expandable one is built at once from the track resource arrays with the stored modes.
    // While the manager is busy its result arrives later by broadcast, so only the flags and the
    // spinner are set.
    if (!Audio372141_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio372141_track_types, R.array.Audio372141_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // One day, passed as the maximum age of the saved playlist file. The value is 0 when the
        // track-info dialog is being restored.
        long staleMillis = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || mShowingTrackInfo) {
          staleMillis = 0L;
        }
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles after onStart has registered it.
        loadPlaylist(staleMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.namespace = "Audio372141/playlist_839073_731979_372141";
        Playlist.PlaylistExpander expanderWithFiles = expander.setResources(this,
            R.array.Audio372141_track_files,
            R.array.Audio372141_track_titles,
            R.array.Audio372141_track_descriptions,
            R.array.Audio372141_track_types);
        expanderWithFiles.expandType = Playlist.Expansion.AUTOMATIC;
        expanderWithFiles.order = getShuffleMode();
        expanderWithFiles.repeatMode = getRepeatMode();
        expanderWithFiles.ownerName = this.getClass().getName();
        // The built list is shown right away; refreshList also gives it to the service if that is
        // already bound.
        playlist = expanderWithFiles.build();
        refreshList();
      }
    } else {
      // Flags restored from a saved state are kept; they are only computed fresh on a first start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio372141_track_types, R.array.Audio372141_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio372141_PlaylistManager.isExpanding(this)) {
        beginRefreshProgress();
      }
    }

    // Adjust volume UI controls to affect music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Try and load ads.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the current display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the active color from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog dialog;
    switch (id) {
      // The info dialog clears mShowingTrackInfo on OK or cancel, so a later save does not restore
      // the dialog.
      case DIALOG_TRACK_INFO:
        mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(mTrackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                mShowingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                mShowingTrackInfo = false;
              }
            })
            .create();

      // The progress dialog is indeterminate; onPrepareDialog starts the actual load each time it
      // is shown.
      case DIALOG_TRACK_PROGRESS:
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling cancels the running metadata task and forgets the pending item, so a later
        // save does not make onCreate treat the load as still running.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (mTrackInfoTask != null) {
              mTrackInfoTask.cancel(true);
              mTrackInfoTask = null;
              mPendingItem = null;
              removeDialog(DIALOG_TRACK_PROGRESS);
            }
          }
        });
        return dialog;

      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater;

    inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share entry is removed when sharing is disabled.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry is kept only when refreshNeeded is set; a spinner requested before the
    // menu existed is started now that the item can be found.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        beginRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The running metadata task is cancelled and the references to it, the pending item and the
    // service are dropped before the base teardown.
    if (mTrackInfoTask != null) {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }
    mPendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    boolean handled = false;
    String message;
    switch (itemId) {
      case R.id.refresh:
        // Refresh stores the list scroll position and current track first, then asks the manager
        // to rebuild the playlist.
        saveListState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              Audio372141.this, audioService.getClass()));
        }
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.Order.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.Order.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.Repeat.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.share:
        AudioItem track = null;
        message = "";
        // The message uses the service's current track: the listening_to text with the title when
        // it is a real title, then the uri when the track is shareable. Without a service track it
        // describes the playlist's current item, and an empty result falls back to the accent
        // name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTitle();
          if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }
          track = audioService.getCurrentItem();
          if (track != null && track.isShareable()) {
            if (message.length() > 0) message += " ";
            message += track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeItem(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          String accent = ResourceNames.getAccentName(this, defaultAccent);
          message = getString(R.string.listening_to, accent);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        handled = true;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and current track are stored on every pause so refreshList can scroll back
    // later.
    saveListState();
    configRetained = false;
  }

  /**
   * Forgets the pending load and the shown track's fields, so nothing from an earlier track
   * remains.
   */
  static void clearTrackState(Audio372141 activity) {
    activity.mTrackInfoTask = null;
    activity.mPendingItem = null;
    activity.mTrackTitle = null;
    activity.mTrackArtist = null;
    activity.mTrackAlbum = null;
    activity.mTrackYear = null;
    activity.mTrackShoutcast = null;
    activity.mTrackDescription = null;
  }

  /**
   * A newly shown track info dialog starts scrolled to the top.
   */
  static void prepareTrackDialog(Audio372141 activity) {
    activity.mTrackInfoScrollY = 0;
  }

  /**
   * Fills the track info dialog's views from the track fields.
   */
  void updateTrackViews() {
        // Runs only while the info dialog is meant to be shown and its view exists. Each optional
        // field follows one pattern: heading, divider line and text become visible with the value
        // when it is non-empty and GONE otherwise. The title instead falls back to a no-title
        // string.
        if (mShowingTrackInfo && mTrackInfoView != null) {
          TextView tv;

          tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(mTrackTitle != null && mTrackTitle.length() > 0 ?
                mTrackTitle :
                getString(R.string.track_has_no_title));
          }

          View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
          View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
          if (mTrackArtist != null && mTrackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(mTrackArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
          View albumLine = mTrackInfoView.findViewById(R.id.album_line);
          tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
          if (mTrackAlbum != null && mTrackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(mTrackAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
          View yearLine = mTrackInfoView.findViewById(R.id.year_line);
          tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
          if (mTrackYear != null && mTrackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(mTrackYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
          if (mTrackShoutcast != null && mTrackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(mTrackShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
          tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
          if (mTrackDescription != null && mTrackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(mTrackDescription);
              tv.setVisibility(View.VISIBLE);

              // The saved offset is applied through post, which runs after the pending layout, so
              // the scroll view has measured content to scroll into.
              final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, mTrackInfoScrollY);
                    }
                  });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        updateTrackViews();
        break;

      case DIALOG_TRACK_PROGRESS:
        // The progress dialog starts the metadata load for mPendingItem. Live sources are read
        // with HtmlLoadTask unless their uri is the last one that gave no metadata, in which case
        // empty info is shown at once; assets are opened from the app's assets and read with
        // AssetLoadTask; any other source uses StreamLoadTask.
        final AudioItem item = mPendingItem;
        if (item != null) {
          if (item.source.isLive()) {
            if (differsFromLastBad(item.uri)) {
              mPendingItem = item;
              TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                @Override
                public void onTrackInfoLoadComplete(TrackMetadata metadata) {
                  // A null result remembers this uri as bad so the next request for it skips the
                  // load; any result clears the mark.
                  if (metadata == null) {
                    mLastBadHtml = item.uri;
                  } else {
                    mLastBadHtml = null;
                  }
                  showTrackInfo(item, metadata);
                }
              };
              HtmlLoadTask task = new HtmlLoadTask(callback);
              mTrackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              // This one is known to be bad
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            mPendingItem = item;
            TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
              @Override
              public void onTrackInfoLoadComplete(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            if (item.isAsset()) {
              AssetLoadTask task = new AssetLoadTask(callback);
              mTrackInfoTask = task;
              try {
                String filename = item.uri;
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens the uri as is.
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                AssetFileDescriptor fd = getAssets().openFd(filename);
                task.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException e) {
                e.printStackTrace();
                mTrackInfoTask = null;
                mPendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_PROGRESS);
                      showTrackInfo(item, TrackMetadata.empty());
                    }
                  });
                }
              }
            } else {
              StreamLoadTask task = new StreamLoadTask(callback);
              mTrackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // Without a pending item, for example after the load was cancelled, the dialog is
          // removed on the next pass of the main loop.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_PROGRESS);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu subMenu;

    // Order mode

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Checks the submenu entry that matches the stored order.
        Playlist.Order order = getShuffleMode();
        int checkedItemId = order == Playlist.Order.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        item = subMenu.findItem(checkedItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Repeat mode

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.Repeat repeat = getRepeatMode();
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        int checkedItemId = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(checkedItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the set-as group ids passed by ensureStorageThenSetAs. Only a granted
    // storage permission starts the service; the parked choice is cleared afterwards in every
    // case, also for codes passed to the base class.
    switch (requestCode) {
      case RINGTONE_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(mPendingTrackIndex, RINGTONE_TYPE_RINGTONE);
        }
        break;
      case RINGTONE_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(mPendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
        }
        break;
      case RINGTONE_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(mPendingTrackIndex, RINGTONE_TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    mPendingRingtone = -1;
    mPendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only a manager-backed playlist is re-synced: an EXPANDED status triggers a new expansion and
    // SAVED reloads the file with a one-day maximum age; any other status does nothing.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio372141_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause clears the flag.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a metadata load is running; onCreate treats its
    // presence as the dialog showing.
    if (mPendingItem != null)
      outState.putParcelable(SAVED_GETTING_TRACK_INFO, mPendingItem);

    outState.putString(SAVED_LAST_BAD_HTML, mLastBadHtml);

    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, mShowingTrackInfo);

    // The scroll offset is read from the live view only while the dialog is up; otherwise no
    // scroll key is written and onCreate restores 0.
    if (mShowingTrackInfo && mTrackInfoView != null) {
      View v = mTrackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        mTrackInfoScrollY = v.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
      }
    }

    outState.putString(SAVED_TRACK_INFO_TITLE, mTrackTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, mTrackAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, mTrackArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, mTrackYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, mTrackShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, mTrackDescription);

    outState.putBoolean(SAVED_REFRESH_PROGRESS_ACTIVE, progressActive);
    outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
    outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(SAVED_CURRENT_STATUS, mStatusText);
  }

  @Override
  protected void onStart() {
    // The activity is about to become visible.
    super.onStart();

    // The player type preference is read again on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceStarted keeps a second onStart from binding again before onServiceConnected has set
    // serviceBound; onStop clears both.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.audio.action.START", null, Audio372141.this, AudioService.class);
      intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; playbackConnection then fills audioService
      // and syncs the playlist.
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start and unregistered in onStop; the null
    // checks stop a repeated onStart from registering duplicates.
    if (audioServiceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.elvezo.oldiesmusicringtonesoffline.broadcast.STATE_CHANGED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // If the service is not connected yet this shows the idle state; onServiceConnected calls it
    // again once the service is available.
    updateControls();
  }

  @Override
  protected void onStop() {
    // The activity is no longer visible.
    super.onStop();

    // The playlist is saved only when it comes from the manager and the manager is not already
    // saving or expanding.
    if (playlistExpandable && !Audio372141_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // A running cache sync is cancelled; its loops check isCancelled between items.
    if (mCacheSyncTask != null) {
      mCacheSyncTask.cancel(true);
      mCacheSyncTask = null;
    }
    // Unbinds whenever a bind was requested, even if the connection has not completed yet.
    if (serviceBound || serviceStarted) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These cached views are dropped so the next updates look them up again.
    trackTitleView = null;
    seekBar = null;

    endRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int defaultTitleColor, int color) {
    // -1 means no default title color, in which case the control strip background keeps its color.
    if (defaultTitleColor != -1) {
      toolbarColor = defaultTitleColor;
      final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(color);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // private methods

  private String describeItem(AudioItem item) {
    // Builds the share text. With a title, the text is the title followed by the non-empty artist,
    // album and year in parentheses, comma separated, and then a space and the uri when the item
    // is shareable; without a title the uri is used. Example: title "Song", artist "A", no album,
    // year "Y" gives "Song (A, Y)". The result always goes through the listening_to format string.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text = title + " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        } else {
          text = title;
        }
        if (item.isShareable()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  private void applyToolbarColors(int color) {
    // With -1 the active color is the toolbar theme's primary color when a theme is set, and keeps
    // its previous value otherwise; any other value is used as given.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarTheme));
      }
    } else {
      activeColor = color;
    }

    // The inactive color, used only for the shuffle and repeat indicators, is derived from the
    // active color and equals it when no toolbar theme exists.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getDerivedColor(ThemeUtils.resolveStyle(this, toolbarTheme), activeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) { // change play/pause icon appearance
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) { // change play/pause icon appearance
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }

  private void beginRefreshProgress() {
    // Starts the spinner on the refresh action view when the menu item exists; otherwise
    // progressActive records the request and onCreateOptionsMenu starts it later. The flag is also
    // saved across recreation.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressActive = false;
    } else {
      progressActive = true;
    }
  }

  private void endRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressActive = false;
  }

  private void ensureStorageThenSetAs(int action, int index) {
    // Parks the choice first so the permission dialog and callbacks can resume it. Without storage
    // permission it either shows an explanation, when the system says one is due, or requests
    // directly; with permission it starts the service now and clears the parked choice.
    mPendingRingtone = action;
    mPendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is the parked action, so onRequestPermissionsResult knows
                  // which sound type to set.
                  ActivityCompat.requestPermissions(Audio372141.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mPendingRingtone);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  mPendingRingtone = -1;
                  mPendingTrackIndex = -1;
                  break;
                default:
                  mPendingRingtone = -1;
                  mPendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              mPendingRingtone = -1;
              mPendingTrackIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          action);
      }
    } else {
      switch (action) {
        case RINGTONE_SET_RINGTONE:
          startSetRingtone(index, RINGTONE_TYPE_RINGTONE);
          break;
        case RINGTONE_SET_NOTIFICATION_SOUND:
          startSetRingtone(index, RINGTONE_TYPE_NOTIFICATION);
          break;
        case RINGTONE_SET_ALARM_SOUND:
          startSetRingtone(index, RINGTONE_TYPE_ALARM);
          break;
      }
      mPendingRingtone = -1;
      mPendingTrackIndex = -1;
    }
  }

  private void expandPlaylist() {
    // Rebuilds the playlist through the manager service. A playlist built from an expander without
    // resources, carrying the stored modes and this class name, is set as the manager's current
    // playlist first; the intent then passes the resource array ids and the file name and asks the
    // manager to save after expanding. Results come back as PLAYLIST_EXPANDED or ERROR broadcasts.
    Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio372141_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.namespace = "Audio372141/playlist_839073_731979_372141";
    expander.expandType = Playlist.Expansion.AUTOMATIC;
    expander.order = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerName = getClass().getName();
    Audio372141_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio372141_track_files);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio372141_track_titles);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio372141_track_descriptions);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio372141_track_types);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME",
        "Audio372141_playlist.json");
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    beginRefreshProgress();
  }

  private void loadPlaylist(long staleMillis) {
    // ask the playlist manager to load the saved playlist
    Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.LOAD",
        null, Audio372141.this, Audio372141_PlaylistManager.class);

    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME",
        "Audio372141_playlist.json");
    // The manager receives the age limit in milliseconds; DAY_IN_MILLIS or 0 are the values passed
    // in this activity.
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
    startService(intent);
  }

  private void ensureWriteSettings(int action, int index) {
    // Parks the choice, then asks whether to open the system write-settings screen for this
    // package; the answer returns to onActivityResult under SETTINGS_PERMISSION_REQUEST. Declining
    // or cancelling clears the parked choice.
    mPendingRingtone = action;
    mPendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Launch settings ui, and when we return, set ringtone
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.elvezo.oldiesmusicringtonesoffline"));
              startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              mPendingRingtone = -1;
              mPendingTrackIndex = -1;
              break;
            default:
              mPendingRingtone = -1;
              mPendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          mPendingRingtone = -1;
          mPendingTrackIndex = -1;
        }
      });
  }

  private SharedPreferences getPrefs() {
    // Holds the shuffle and repeat modes; this named file is separate from the activity
    // preferences that hold the list scroll state.
    return getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
  }

  private Playlist.Order getShuffleMode() {
    // check preferences first assuming playlist isn't the same
    Playlist.Order order = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // The stored name defaults to SEQUENTIAL, and valueOf throws for a name that is not an Order
      // constant. The playlist or service fallback below is reached only when getPrefs returns
      // null.
      String name = prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name());
      order = Playlist.Order.valueOf(name);
    }
    if (order == null) {
      order = playlist != null ? playlist.order :
          audioService != null ? audioService.getShuffleMode() : Playlist.Order.SEQUENTIAL;
    }
    return order;
  }

  private Playlist.Repeat getRepeatMode() {
    // check preferences first assuming playlist isn't the same
    Playlist.Repeat mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same rule as getShuffleMode: OFF by default, and the fallback is reached only without
      // preferences.
      String name = prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name());
      mode = Playlist.Repeat.valueOf(name);
    }
    if (mode == null) {
      mode = playlist != null ? playlist.repeatMode :
          audioService != null ? audioService.getRepeatMode() : Playlist.Repeat.OFF;
    }
    return mode;
  }

  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no runtime grant for writing system settings, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules the ringtone
    // entry out.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private String getSetTypeName(int ringtoneType) {
    int nameResId;
    switch (ringtoneType) {
      case RINGTONE_TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      case RINGTONE_TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      case RINGTONE_TYPE_ALARM:
        nameResId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types have a name; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameResId);
  }

  private boolean differsFromLastBad(String uri) {
    // A null uri returns false, which makes onPrepareDialog show empty info instead of loading.
    return uri != null && !uri.equals(mLastBadHtml);
  }

  private boolean cachedFileExists(String path) {
    // The stored path is resolved through the cache service; an unbound service or a null or empty
    // path counts as no file.
    return cacheService != null && path != null && path.length() > 0 &&
        new File(cacheService.getItemPath(path)).exists();
  }

  // Hand a freshly loaded playlist to the service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing until the service is bound. A service without a playlist simply gets the new
    // one. If its list fails isEqualTo against the playlist field and passes isSameAs against the
    // new list, its current track carries over: its current index when the item there is still the
    // service's current item, else the new list's index of that item, looked up by item and then
    // by uri. If isSameAs fails, the service keeps its own list and nothing is set.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.noTrack();
        if (!serviceList.isEqualTo(playlist)) {
          if (!serviceList.isSameAs(newPlaylist)) {
            return;
          }
          int currentTrack = serviceList.getCurrentIndex();
          if (currentTrack == -1 ||
              !AudioItem.isSameItem(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentTrack = newPlaylist.indexOf(item);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOf(item.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          // An index outside the new list, including -1, leaves the new list's current index
          // alone.
          if (newPlaylist.hasIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // preserve the state of the currently playing media
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startOffset = 0;
    }
  }

  private boolean isPlayingCurrent() {
    // True when the service's playlist is this screen's list per isSameAs; false while unbound or
    // before a playlist exists.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The index becomes the playlist's current one even when nothing can be played yet.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    // Playback starts only when the adapter returns an item for the index and the service is
    // bound.
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startOffset = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
            Audio372141.this, audioService.getClass());
        intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TRACK_INDEX", index);
        startService(intent);
        // trackTitleView is dropped so the next title update looks the view up again.
        trackTitleView = null;
        // If the service is not bound, the same play intent is also used to bind; otherwise the
        // controls refresh now.
        if (!serviceBound) {
          serviceStarted = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  private void refreshList() {
    boolean samePlaylist;
    PlaylistAdapter adapter;

    if (recyclerView == null)
      return;

    // The adapter is created once with this activity as its selection and menu listener, then only
    // given new playlists.
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372141);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the first fully visible row stored by saveListState in the activity's own
    // preferences, or to 0 when none was stored.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    // Auto-play needs both the playlist and the service. A pending AutoPlayTrack index, or track 0
    // after a refresh, is played only when the service is loading or paused on another list; the
    // auto-play index is consumed either way. Without either request the method returns and
    // refreshPending is left as it is.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (refreshPending) {
          samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
          }
        } else {
          return;
        }
      }
      refreshPending = false;
    }
  }

  private void savePlaylist() {
    // Hands the current playlist to the manager as its current playlist, then asks it to write the
    // playlist file; a PLAYLIST_SAVED or ERROR broadcast follows.
    Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.SAVE",
        null, Audio372141.this, Audio372141_PlaylistManager.class);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME",
        "Audio372141_playlist.json");
    Audio372141_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * A NO_POSITION from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
   * as 0. commit writes synchronously.
   */
  private void saveListState() {

    if (layoutManager == null) {
      return;
    }

    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItem == RecyclerView.NO_POSITION)
      firstVisibleItem = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItem);
        if (playlist != null) {
          // The player state and current index are stored with the scroll position.
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by its which argument; the cancel
    // listener covers a dialog dismissed without a button.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // A single Toast is reused, so a new message replaces the visible one instead of queuing
      // behind it.
      if (mToast == null) {
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (mToast != null) {
        mToast.setText(text);
        mToast.show();
      }
    }
  }

  private void setCurrentTime(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // mStatusText records the title even when the view is not found; it is saved across recreation
    // and compared against the no-track text elsewhere.
    mStatusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setRepeatMode(Playlist.Repeat repeat, String message) {
    // The mode goes to the service and the local playlist, the indicator is redrawn, and the name
    // is committed under REPEAT_MODE so getRepeatMode returns it next time.
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }

    updateRepeatIndicator(repeat);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setShuffleMode(Playlist.Order order, String message) {
    // The local list is shuffled when SHUFFLE is chosen. The service's list gets the same order
    // and is shuffled as well unless hasSameTracks reports the local list's tracks; with no local
    // list it is always shuffled. The name is committed under PLAYLIST_MODE.
    if (playlist != null) {
      playlist.order = order;
      if (order == Playlist.Order.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.order = order;
      if (order == Playlist.Order.SHUFFLE) {
        if (playlist != null ? !serviceList.hasSameTracks(playlist) : true) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIndicator(order);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Clears the pending load state at once and does the UI work through the handler, which
    // belongs to the main thread, so it can be called from a task callback.
    mTrackInfoTask = null;
    mPendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_PROGRESS);
          // Metadata is used only when non-null and not the shared empty instance, compared by
          // reference. Example: an extra text E gives a title of the item title, two line
          // separators, then E; the stream block lists online status, current listeners over
          // capacity, peak listeners, maximum listeners and bitrate, one per line.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            mTrackTitle = metadata.getExtra().length() > 0 ?
                item.title + eol + eol + metadata.getExtra() :
                item.title;
            mTrackShoutcast = getString(metadata.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + eol +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.listenerCapacity)) + eol +
                getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)) + eol +
                getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)) + eol +
                getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
          } else {
            mTrackTitle = item.title;
            mTrackShoutcast = "";
          }
          // Artist, album and year are set empty, so updateTrackViews hides those rows; the
          // description comes from the item and the dialog opens scrolled to the top.
          mTrackArtist = "";
          mTrackAlbum = "";
          mTrackYear = "";
          mTrackDescription = item.description;
          mTrackInfoScrollY = 0;
          mShowingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  private void startSetRingtone(final int pendingTrackIndex, int ringtoneType) {

    // The checks run in order and each failure shows a toast and stops: external storage must be
    // mounted, a playlist must exist, the index must be valid, the source must not be live, and a
    // ringtone needs a device with a phone type.
    final String externalStorageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      String typeName = getSetTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.hasIndex(pendingTrackIndex) ?
        playlist.getItem(pendingTrackIndex) :
        null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.source.isLive()) {
      String typeName = getSetTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // The service receives the item, the playlist's folder and the RingtoneManager type.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private void stopTitleBlink() {
    // Stopping also makes the time label visible, since the blinker may have left it hidden.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {

    // Pause shows only when playing and the service's list is this one; the two buttons swap
    // visibility.
    boolean showPause = isPlaying && isPlayingCurrent();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateRepeatIndicator(Playlist.Repeat mode) {
    // OFF dims the repeat icon with the inactive color; ONE_TRACK uses the repeat-one icon and
    // ALL_TRACKS the plain icon, both in the active color.
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateShuffleIndicator(Playlist.Order mode) {
    // SHUFFLE only recolors the current icon in the active color; SEQUENTIAL and any other value
    // reset the icon and dim it.
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateControls() {

    // The seek bar is looked up afresh on each call. While the service is unbound or plays another
    // list, everything resets to 0:00 and the no-track title and the list is rebound.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrent()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      seekBar.setEnabled(true);
      // With a track, the bar's max is the duration, the title comes from the service when none or
      // only the no-track text is shown, and -1 from getPosition or getDuration shows as 0:00.
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        if (trackTitleView == null || mStatusText == null ||
            mStatusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTitle());
        }

        int seekPosition = audioService.getPosition();
        String text;
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          text = TimeFormatter.format(seekPosition);
        } else {
          seekBar.setProgress(0);
          text = "0:00";
        }
        setCurrentTime(text);
        int duration = audioService.getDuration();
        text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
        setTotalTime(text);
        if (audioService.isPlaying()) {
          // Each call posts another updater a second later while playing; the updater reposts
          // itself only while playback continues.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only user drags seek, and only on this screen's list; the time label follows the drag
      // whenever the service is bound.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingCurrent()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // Constants

  public static final int SETTINGS_PERMISSION_REQUEST = 50;

  /**
   * File name of the shared preferences holding the shuffle and repeat modes.
   */
  private static final String SHARE_PREFS = "com.elvezo.oldiesmusicringtonesoffline.AudioActivity";

  /**
   * Cache file loaded by cacheConnection once the cache service connects.
   */
  private static final String CACHE_PATH = "Audio372141_cache.dat";

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on the
   * next restore.
   */
  private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
  private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";

  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  private static final String SAVED_REFRESH_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
  private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
  private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  private static final String SAVED_CURRENT_STATUS = "StatusText";

  /**
   * The set-as types are RingtoneManager's own constants so they can go to the service unchanged.
   */
  private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
  private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
  private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

  /**
   * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_PROGRESS = 3;

  // Class variables

  private static boolean sDebug = true;

  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

  // Instance data

  private int toolbarColor;

  /**
   * Last text given to the title view; saved and restored so the title survives recreation.
   */
  private String mStatusText;

  /**
   * Filled by playbackConnection; null before binding completes and after onDestroy.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private boolean cacheBound;
  /**
   * Set by cacheConnection; cache actions use it when present and otherwise start
   * AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;

  private LocalBroadcastManager broadcastManager;

  private CacheSyncTask mCacheSyncTask;

  private View mTrackInfoView;

  /**
   * Scroll offset of the info dialog, saved across recreation and reapplied by updateTrackViews.
   */
  int mTrackInfoScrollY;

  String mTrackTitle;
  String mTrackAlbum;
  String mTrackArtist;
  String mTrackYear;
  String mTrackShoutcast;
  String mTrackDescription;
  AudioItem mPendingItem;
  TrackInfoTask mTrackInfoTask;
  /**
   * Uri of the last live source whose metadata load returned null, so the next request for it is
   * not loaded again.
   */
  volatile String mLastBadHtml;

  /**
   * playlistExpandable says the playlist comes through the manager; refreshPending asks for track
   * 0 after a refresh; configRetained is set during a configuration change.
   */
  private boolean playlistExpandable;
  private boolean refreshPending;
  private boolean configRetained;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;
  /**
   * progressActive records a spinner requested while the refresh item was missing; refreshNeeded
   * decides whether the menu keeps the refresh entry.
   */
  private boolean progressActive;
  private boolean refreshNeeded;

  boolean mShowingTrackInfo;

  private Playlist playlist;

  private CacheBinding cacheBinding;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  int defaultAccent = -1;

  /**
   * Set-as choice and track index parked while permission dialogs run; -1 when nothing is pending.
   */
  private int mPendingRingtone = -1;
  private int mPendingTrackIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast mToast = null;

  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * serviceBound is set by the connection callback, serviceStarted as soon as a bind is requested.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;

  /**
   * Enable flags for the context-menu entries and the toolbar share action.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;
  /**
   * Index from the AutoPlayTrack extra; -1 when none was given or it has been consumed.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // On connection the controls are refreshed and a paused track of this list restarts the
      // blinker. A service already holding a non-empty list that isSameAs this one replaces the
      // local instance and the adapter shows it; a service with no list, or an empty one, gets
      // this one. Then a pending auto-play index or a refresh start is honored.
      audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
      serviceBound = true;

      // Update the UI if we are already playing

      updateControls();

      if (audioService != null && isPlayingCurrent() &&
          audioService.getState() == AudioService.State.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameAs(serviceList)) {
            // changes to the service's playlist may have occurred,
            // so use the service's playlist instead of our version.
            playlist = serviceList;
            audioService.startOffset = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startOffset = 0;
          audioService.setAutoStart(false);
        }

        // Unlike refreshList, the pending index is played here without checking the service's
        // state.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cache file name is set before the cache data is loaded from CACHE_PATH.
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFilename("audio_cache.dat");
      cacheService.loadCache(CACHE_PATH);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  // Toggles the current time display while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each run flips the label between visible and invisible; blinkVisible holds the state the
      // next run applies.
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Shows the service's position each run, with 0:00 for -1, and reposts itself after 1000 ms
      // only while the service plays, so it stops by itself after a pause or stop.
      if (audioService == null)
        return;
      if (seekBar != null) {
        int seekPosition = audioService.getPosition();

        // Show seek position

        String text;
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          text = TimeFormatter.format(seekPosition);
        } else {
          seekBar.setProgress(seekPosition);
          text = "0:00";
        }
        setCurrentTime(text);

        // If still playing, renew timer

        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      }
    }
  };

}
