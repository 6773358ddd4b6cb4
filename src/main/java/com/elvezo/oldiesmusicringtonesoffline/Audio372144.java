/*
 * Shows a playlist of audio tracks above a player bar, and drives playback through a bound
 * AudioService while a separate playlist manager service loads, expands and saves the list in the
 * background. onCreate either builds the list straight from resource arrays or asks the manager to
 * load it. The manager's local broadcasts reach PlaylistManagerReceiver, which sets the playlist
 * field, the adapter contents and the service's playlist. onStart binds the player service and
 * registers three receivers, and onStop undoes both, so player state reaches the screen only
 * between those calls. The playlist field, audioService and the stored shuffle and repeat modes
 * are read by most methods, and per-track context menu items lead to ringtone setting, sharing,
 * cache actions and a track info dialog filled by a background metadata task.
 */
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
 *
 *	A main screen with a list of audio files
 *
 */

public class Audio372144 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it from ResourceNames, and the share paths use it
	 * to name the accent when no track description is available.
	 */
	int defaultAccent = -1;
	private int toolbarColor;
	private String statusText;

	/**
	 * Request type (1 ringtone, 2 notification sound, 3 alarm) kept across the rationale dialog,
	 * the system permission prompt and the write-settings screen; -1 means nothing is pending, and
	 * every outcome resets it.
	 */
	private int pendingRequest = -1;
	/**
	 * List position of the track the pending request acts on, -1 when none; set and cleared
	 * together with pendingRequest.
	 */
	private int pendingTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start equal and applyTheme replaces them. defaultColor tints the play controls
	 * and the time and title text, and marks shuffle or repeat as on.
	 */
	private int defaultColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off (SEQUENTIAL or OFF);
	 * applyTheme derives it from the toolbar theme and defaultColor.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBound becomes true once playerConnection connects. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still on
	 * its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * These menu switches all start true; onTrackContextMenu reads them to add items and
	 * onContextItemSelected reads them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blinkRunnable tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu then expands the refresh item. Saved and restored across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Whether the refresh item stays in the options menu; set in onCreate when the list can be
	 * expanded by the playlist manager.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Uri of the last live stream whose metadata load returned null, or null after a successful
	 * load; onPrepareDialog compares against it to skip an immediate retry of the same stream.
	 */
	volatile String lastHtml;

	/**
	 * True while the track info dialog is meant to be on screen; it survives recreation through
	 * the saved state, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog, stored here rather than only in the views so that
	 * onSaveInstanceState can keep it and updateTrackViews can refill a recreated dialog.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheBinding cacheBinding;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a
	 * parcelable so a recreated screen can restart the fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Background metadata task for pendingItem; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoTask pendingTask;

	private boolean resumePending;
	private boolean retainingInstance;

	/**
	 * Loads this screen's cache index once the cache service connects; a disconnect drops the
	 * cache binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object itself, so the cache service
			// can be called directly in this process.
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadCache("Audio372144_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * True only when a service is connected and its playlist is the same list as this screen's by
	 * isSameAs; the seek bar, play and pause buttons and the service receiver act only in that
	 * case.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs a per-app user grant, checked with
	 * Settings.System.canWrite; older versions need no runtime check, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a device that reports
	 * PHONE_TYPE_NONE returns false, which hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the refresh item exists it is expanded now and the flag is cleared; otherwise
	 * progressStarted stays true so onCreateOptionsMenu can expand the item once the menu is
	 * built.
	 */
	private void showRefreshAction()
	{
		boolean started = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			started = false;
		}
		progressStarted = started;
	}

	/**
	 * Collapses the refresh item if the menu exists and clears the flag either way, so a later
	 * menu build does not start the progress again.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}

	/**
	 * Rebuilds the player bar from the service's state. The seek bar is looked up on every call
	 * because onStop drops the cached view.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Playing-this-list branch: the seek bar range becomes the track duration and progress
			// comes from the service position.
			if (audioService != null
			&& isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing meaningful is shown
					// yet (no view, no text, or the "no track" placeholder), so an error or status
					// message set by the receiver is not overwritten.
					if (titleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
					int seekPos = audioService.getPosition();
					String text = null;
					// A position of -1 means the service cannot report one; the bar then shows 0
					// and the text "0:00". Example: position 83000 gives progress 83000 and the
					// text TimeFormatter makes from it.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						text = TimeFormatter.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					
					String totalText = null;
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						totalText = TimeFormatter.format(duration);
					}
					else
					{
						totalText = "0:00";
					}
					setTotalTimeText(totalText);
					
					// While playing, progressRunnable is posted to tick after 1000 ms; it keeps
					// rescheduling itself as long as the service reports playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// User drags seek the service only while this list is playing; the time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				final boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				// Idle branch: every control goes back to the stopped look and the adapter redraws
				// its rows against that state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The three setters below look their view up lazily and skip silently when the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s)
	{
		// statusText is recorded even if no title view exists, because it is saved in the instance
		// state and compared against the "no track" placeholder elsewhere.
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list scroll position
	 * and player state go to the activity's own file from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.elvezo.oldiesmusicringtonesoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with OFF when the key is absent; an unknown stored name makes valueOf
	 * throw IllegalArgumentException. The playlist, service and OFF fallbacks only apply when no
	 * preferences object is returned.
	 */
	private Playlist.Repeat getRepeatMode()
	{
		Playlist.Repeat repeatMode = null;
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.Repeat.valueOf(prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.Repeat.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the order: stored name first, SEQUENTIAL when absent, and
	 * the playlist or service value only when there is no preferences object.
	 */
	private Playlist.Order getShuffleMode()
	{
		Playlist.Order shuffleMode = null;
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.Order.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.order;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.Order.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service, this screen's list and the indicator, then commits it
	 * synchronously so the next getRepeatMode call reads the new value; a non-empty status is
	 * shown as a toast.
	 */
	private void setRepeatMode(Playlist.Repeat repeatMode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (status != null
		&& status.length() > 0)
		{
			showToast(status);
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles this screen's list every time. The service's list is shuffled
	 * only when this screen has no list or hasSameOrder reports a different order, so a list the
	 * two share is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.Order shuffleMode, String status)
	{
		if (playlist != null)
		{
			playlist.order = shuffleMode;
			if (shuffleMode == Playlist.Order.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.order = shuffleMode;
			if (shuffleMode == Playlist.Order.SHUFFLE)
			{
				boolean needsShuffle = false;
				if (playlist != null)
				{
					needsShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				else
				{
					needsShuffle = true;
				}
				if (needsShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (status != null
		&& status.length() > 0)
		{
			showToast(status);
		}
	}

	/**
	 * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in defaultColor,
	 * and ALL_TRACKS the plain icon in defaultColor. The setColorFilter after the switch is the
	 * filter that takes effect.
	 */
	private void updateRepeatIcon(Playlist.Repeat repeatMode)
	{
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color = 0;
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL and unknown orders show the shuffle icon in tintColor; SHUFFLE keeps the current
	 * drawable and only recolours it with defaultColor.
	 */
	private void updateShuffleIcon(Playlist.Order shuffleMode)
	{
		final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color = 0;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
				case SHUFFLE:
				{
					color = defaultColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The requested state is narrowed so that pause is shown only while this list is the one
	 * playing; exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing
		&& isPlayingThisPlaylist())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The list itself is not put in the intent; it is handed over through the manager's static
	 * setCurrentPlaylist before the SAVE action is started, under a fixed file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.action.SAVE", null, this, Audio372144_PlaylistManager.class);
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME", "Audio372144_playlist.json");
		Audio372144_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge limits how old a saved file may be. The reply is handled in PlaylistManagerReceiver,
	 * where a not-loaded answer falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.action.LOAD", null, this, Audio372144_PlaylistManager.class);
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME", "Audio372144_playlist.json");
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Stages an expander carrying the current shuffle and repeat modes but no track data; the
	 * resource array ids go in the intent instead, and the manager is asked to save the expanded
	 * list.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372144_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.namespace = "Audio372144/playlist_839073_731979_372144";
		expander.expandType = Playlist.Expansion.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio372144_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372144_track_files);
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372144_track_titles);
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372144_track_descriptions);
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372144_track_types);
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME", "Audio372144_playlist.json");
		intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// Refresh progress stays visible until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status.
		showRefreshAction();
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Connection callback: the player bar is brought up to date first, and the blink
			// restarts when this list is paused.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null
			&& isPlayingThisPlaylist()
			&& audioService.getState() == AudioService.State.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			// Reconciles lists. An empty service gets this screen's list without auto-start. If
			// the service already holds the same list, this screen adopts the service's object, so
			// both share one current index and order. A service playing some other list is left
			// alone.
			if (playlist != null
			&& audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null
				|| servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoStart(false);
				}
				else
				if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startOffset = 0;
					audioService.setAutoStart(false);
					
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A pending auto-play track is consumed here when the connection arrives after the
				// playlist; refreshList handles the opposite order.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else
				if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
			
			// Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
			// the newly connected service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Moves the list's current index, then plays only if the adapter has an item at that position
	 * and a service is connected; without a service the call just moves the index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem track = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			track = adapter.getItem(position);
		}
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				audioService.setAutoStart(false);
				// The play intent carries the track index, and the service is given this screen's
				// list first so the index refers to it.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView forces setTrackTitle to look the view up again.
				titleView = null;
				// If the binding was lost, the same intent is used to bind again and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Every check fails with a long toast: external storage must be mounted, a list and an item at
	 * the position must exist, live streams are refused, and ringtones are refused on devices
	 * without phone service. Only then is SetRingtoneService started with the item, the list's
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int position, int type)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			String error = "";
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.hasIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String error = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the types passed by requestSetRingtone, mapped here to the
	 * matching RingtoneManager type. An empty result array, as from a cancelled prompt, counts as
	 * denied, and the pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * The type (1 to 3) doubles as the permission request code. Without storage permission, either
	 * a rationale dialog or the system prompt follows and the work resumes in
	 * onRequestPermissionsResult; with permission it runs at once.
	 */
	private void requestSetRingtone(int type, int position)
	{
		pendingRequest = type;
		pendingTrack = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Cancel, back or any other button drops the pending request; OK asks for the
				// permission using the stored pendingRequest as the code.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequest = -1;
									pendingTrack = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio372144.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
									break;
								}
								default:
								{
									pendingRequest = -1;
									pendingTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequest = -1;
							pendingTrack = -1;
						}
					}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		
		switch (type)
		{
			case 1:
			{
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult checks again and continues through requestSetRingtone.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingRequest = type;
		pendingTrack = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequest = -1;
							pendingTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.elvezo.oldiesmusicringtonesoffline"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
						{
							pendingRequest = -1;
							pendingTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequest = -1;
					pendingTrack = -1;
				}
			}
		);
	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the button id passed
	 * to onClick.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	final class CacheSyncTask extends AsyncTask
	{
		Audio372144 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				final boolean cachingAllowed = NetworkPolicy.isCacheAllowed();
				final boolean queuingAllowed = NetworkPolicy.isAutoDownloadAllowed();
				if (activity.audioService != null)
				{
					final boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem current = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrent = item.matches(current);
							if (activity.audioCacheService.isKnown(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItemStatus(key);

								if (cacheItem.downloaded)
								{
									if (!(cachingAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists()))
									{
										activity.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else
								if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cachingAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists())
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								if (queuingAllowed && status == CacheItem.Status.QUEUED)
								{
									if (item.isRemote() && !item.source.isLive())
									{
										activity.audioCacheService.downloadQuietly(item.uri);
									}
								}
								else
								if ((status == CacheItem.Status.PLAYING
								|| status == CacheItem.Status.STREAMING)
								&& (!inPlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if (inPlaylist && isCurrent)
							{
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.Status.STREAMING;
									}
									else
									{
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(key, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.isKnown(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItemStatus(key);
								boolean isDownloaded = cachingAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
								if (cacheItem.downloaded)
								{
									if (isDownloaded)
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(key, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (isDownloaded)
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = false;
			if (!isCancelled())
			{
				changed = ((Boolean)result).booleanValue();
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	// Hands the newly loaded playlist to the service, keeping the current track position where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null
		&& newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.noTrack();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is kept when it still points at the playing item.
					// Otherwise the item is searched in the new list, first as an object and then
					// by uri. Example: the index reads -1 and the playing item is found at 5 in
					// the new list, so 5 becomes current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
					|| !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one beyond the new list's end leaves the new list's
					// current index unchanged.
					if (newPlaylist.hasIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			
			// When the service has no list, the new one is handed over directly with no index
			// reconciliation.
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String status = null;
			// Whether the service should get the list is decided before the field is replaced, by
			// comparing the service's list with the old one; a service with no list also
			// qualifies.
			if ("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean update = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist))
					{
						update = true;
					}
				}
				
				// The stored modes override whatever the loaded file held, and the list is saved
				// again afterwards so the file carries them.
				Playlist.Repeat repeatMode = getRepeatMode();
				Playlist.Order shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio372144_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylist();
					
					if (update)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					
					updatePlayerUi();
					
					if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else
			if ("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else
			if ("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean update = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist))
					{
						update = true;
					}
				}

				Playlist.Repeat repeatMode = getRepeatMode();
				Playlist.Order shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio372144_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (update)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				hideRefreshAction();
			}
			else
			if (!"com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.ERROR".equals(action))
			{
				status = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Every player broadcast is ignored unless the service is playing this screen's list,
			// so another screen's playback does not move this player bar.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			String s = null;
			if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.STATE_CHANGED".equals(action))
			{
				s = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.STATE");
				intent.getIntExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
				final AudioService.State state = AudioService.State.valueOf(s);
				// Preparing shows pause and zero progress with the new title; Playing rebuilds the
				// whole bar; Paused starts the blinking time; Stopped resets the time and blanks
				// any real title while keeping the "no track" placeholder.
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						break;
					}
				}
				
				// Rows are redrawn after every state change so the list reflects which track is
				// active.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra moves the bar to 0.
					int seekPos = intent.getIntExtra("com.elvezo.oldiesmusicringtonesoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else
			if ("com.elvezo.oldiesmusicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				s = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. While the service is stopped, a
				// real title already on screen is blanked instead of replaced.
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
						{
							s = "";
						}
					}
				}
				setTrackTitle(s);
			}
			else
			if (!"com.elvezo.oldiesmusicringtonesoffline.broadcast.TRACK_CHANGED".equals(action)
			&& "com.elvezo.oldiesmusicringtonesoffline.broadcast.ERROR".equals(action))
			{
				s = intent.getStringExtra("com.elvezo.oldiesmusicringtonesoffline.extra.ERROR_MESSAGE");
				if (s != null)
				{
					setTrackTitle(s);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio372144_activity_title);
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Polls the service position every 1000 ms while playing and stops rescheduling once playback
	 * ends; updatePlayerUi starts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getPosition();
					String text = null;
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						text = TimeFormatter.format(seekPos);
					}
					else
					{
						seekBar.setProgress(seekPos);
						text = "0:00";
					}
					setCurrentTimeText(text);
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Maps the three RingtoneManager types to their display names for the error toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * Builds the share text. Example: title "Song", artist "B" and year "1962" with no album give
	 * "Song (B, 1962)", plus " " and the uri when the item is shareable. An item with no title
	 * uses its uri alone, and the result is always passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album, artist, year;
				boolean hasAlbum, hasArtist, hasYear;
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += (", " + artist);
						}
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else
					if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else
					if (hasYear)
					{
						title += year;
					}
					
					title += ")";
				}
				description = title;
				
				if (item.isShareable())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's group id names the action and its item id holds the list position. Group 6 is
	 * track info, 1 to 3 match the ringtone types used by requestSetRingtone, and 4 is share. The
	 * ringtone entry appears only on devices with phone service.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null
		&& playlist.hasIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int menuItemIndex = menuItem.getItemId();
		// An item id of -1 has no track position, so the item goes to the superclass.
		if (menuItemIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
		String status = null;
		final int menuGroup = menuItem.getGroupId();
		// Track info stores the item and opens progress dialog 3; onPrepareDialog starts the
		// metadata fetch for pendingItem.
		if (menuGroup == 6)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(menuItemIndex);
				if (item != null)
				{
					item.source.isLive();
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		
		switch (menuGroup)
		{
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					// With write-settings access the request goes straight to the storage
					// permission step; otherwise the write-settings screen comes first, and
					// requestSetRingtone runs after it returns.
					if (canWriteSettings())
					{
						requestSetRingtone(1, menuItemIndex);
						return true;
					}
					requestWriteSettings(1, menuItemIndex);
					return true;
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(2, menuItemIndex);
						return true;
					}
					requestWriteSettings(2, menuItemIndex);
					return true;
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(3, menuItemIndex);
						return true;
					}
					requestWriteSettings(3, menuItemIndex);
					return true;
				}
				break;
			}
			case 4:
			{
				if (shareMenuEnabled)
				{
					AudioItem item = null;
					Intent intent = null;
					if (playlist != null)
					{
						item = playlist.getItem(menuItemIndex);
						if (item != null)
						{
							String description = describeTrack(item);
							if (description.length() == 0)
							{
								// Fallback share text naming the accent when the track description
								// is empty.
								description = getString(R.string.listening_to, ResourceNames.getAccentName(this, defaultAccent));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							status = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, status, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						status = getString(R.string.error_no_playlist);
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null && item.isRemote() && !item.source.isLive())
					{
						// Separate ids from IdGenerator for the play and reload PendingIntents
						// keep them from matching an existing PendingIntent and reusing its
						// extras.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String trackTitle = item.title;

						// Builds the play request to fire after the download, including the
						// playlist id, the manager's action prefix and a PendingIntent that
						// reloads the saved list file.
						final Intent playIntent = new Intent("com.elvezo.oldiesmusicringtonesoffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TRACK_INDEX", menuItemIndex);
						playIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio372144_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TITLE", trackTitle);
						}
						final Intent loadIntent = Audio372144_PlaylistManager.createLoadIntent(this, "Audio372144_playlist.json");
						playIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent carries the uri, the autoplay flag and the play PendingIntent
							// to the cache service.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, pendingIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						status = getString(R.string.error_unable_to_start_audio_service);
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null && item.isRemote() && !item.source.isLive())
					{
						// Quiet download without autoplay, through the bound cache service if
						// there is one, otherwise by intent.
						if (audioCacheService != null)
						{
							audioCacheService.downloadQuietly(item.uri);
							return true;
						}
						final Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI", item.uri);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(menuItemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop (groups 16 and 17) act only on the track the service is playing from
			// this list.
			case 16:
			{
				if (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.startOffset = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case 17:
			{
				if (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.startOffset = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case 18:
			{
				// Restart: the playing track seeks to 0 and its stored progress is reset. Another
				// track can only have its stored progress reset, which needs the cache service.
				// The rows are redrawn in both cases.
				boolean succeeded = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.startOffset = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						}
						succeeded = true;
					}
					else
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						succeeded = true;
					}
					
					if (succeeded)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null)
					{
						// Delete goes to the bound cache service, or by DELETE intent when none is
						// bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
							return true;
						}
						final Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.FROM_URI", item.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		// Cases that break without acting still report the item as handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is enabled the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable lists, and progress requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A color of -1 means the primary color of the toolbar theme is used; with no toolbar theme
	 * defaultColor keeps its value. tintColor is then derived from the theme and defaultColor.
	 */
	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, themeResId));
				defaultColor = color;
			}
		}
		else
		{
			defaultColor = color;
		}
		
		tintColor = defaultColor;
		int themeResId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintColor = ThemeUtils.getDerivedColor(ThemeUtils.resolveStyle(this, themeResId), defaultColor);
		}

		// Playback controls and time and title text take defaultColor; the shuffle and repeat
		// indicators take tintColor until updateShuffleIcon and updateRepeatIcon recolour them.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(defaultColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(defaultColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		timeText = (TextView)findViewById(R.id.time_total);
		if (timeText != null)
		{
			timeText.setTextColor(defaultColor);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Shuffle items apply the mode but leave handled false, so the superclass still sees
			// the selection.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.Order.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.Order.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// Repeat items act only when a list exists; without one the superclass handles the
			// item.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.Repeat.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			// The scroll position is saved before the list is rebuilt, so refreshList can restore
			// it.
			case R.id.refresh:
			{
				savePreferences();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Share text comes from the service's current track (title, plus uri when shareable)
			// if it has one, else from this list's current item, else names the accent.
			case R.id.share:
			{
				String description = "";
				if (audioService != null
				&& audioService.hasTrack())
				{
					String title = audioService.getTitle();
					if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (track.isShareable())
						{
							if (description.length() > 0)
							{
								description += " ";
							}
							description += track.uri;
						}
					}
				}
				else
				if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						AudioItem track = playlist.getCurrentItem();
						description = describeTrack(track);
					}
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, ResourceNames.getAccentName(this, defaultAccent));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				break;
			}
			default :
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binds to the player service with the START action; onServiceConnected then syncs lists
		// and the UI.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.elvezo.oldiesmusicringtonesoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only once per start and unregistered in onStop;
		// broadcastManager must already exist, which onCreate guarantees.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elvezo.oldiesmusicringtonesoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Until the service connects this shows the idle player bar.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// An expanded list is rebuilt. A saved one is reloaded with the manager's default maximum age
		// (24 hours).
		if (playlistExpandable)
		{
			AdManager.resume();
			final PlaylistStatus playlistStatus = Audio372144_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(Audio372144_PlaylistManager.PLAYLIST_LIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and player state each time the screen leaves the
		// foreground.
		savePreferences();
		
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The list is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable
		&& !Audio372144_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding covers a bind still in progress too, and both flags are cleared so onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so updatePlayerUi and setTrackTitle look them up again after
		// restart.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * Stops the blink and leaves the time text visible; it does nothing until currentTimeView has
	 * been looked up.
	 */
	private void stopBlink()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Toggles the current time text on each tick while playback is paused
	private Runnable blinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * Started when playback pauses (on connect, after a list loads, or by broadcast) and stopped
	 * by stopBlink.
	 */
	private Blinker blinker = new Blinker(blinkRunnable);

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch still running so its callback does not post to a finished
		// screen.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is read from its ScrollView only while it is showing;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressStarted);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible (NO_POSITION), and,
	 * when a list exists, its player state and current index.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created on the first call and only given the new list afterwards; the saved
	 * scroll position is restored each time.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372144));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstPosition);
			}
		}
		
		if (playlist != null
		&& audioService != null)
		{
			// A requested track plays only if the service is stopped, or paused on a different
			// list, so a paused track from this list is not restarted; the request is consumed
			// either way.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!resumePending)
				{
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			resumePending = false;
		}
	}

	/**
	 * True only for a non-null uri that differs from lastHtml; a null uri gives false.
	 */
	private boolean differsFromLastBad(String uri)
	{
		if (uri != null
		&& uri.equals(lastHtml) == false)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clears the pending fetch at once, then does the dialog work through the handler, which was
	 * created with the activity on its main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String title = null;
					String album = null;
					String artist = null;
					String metadataText = null;
					String year = null;
					String description = null;
					// Missing or empty metadata shows only the item's title and description.
					if (metadata == null
					|| metadata == TrackMetadata.empty())
					{
						title = item.title;
						album = "";
						artist = "";
						metadataText = "";
						year = "";
						description = item.description;
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						title = item.title;
						// With stream metadata, the stream title follows the track title after a
						// blank line. The status block lists online state (online non-zero),
						// current and unique listeners, peak and maximum listeners, and bitrate.
						if (metadata.getExtra().length() > 0)
						{
							title += (lineSeparator + lineSeparator + metadata.getExtra());
						}
						album = "";
						artist = "";
						metadataText = getString((metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						metadataText += (lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						metadataText += (lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						metadataText += (lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners));
						metadataText += (lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate));
						year = "";
						description = item.description;
					}
					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = metadataText;
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					
					// showDialog(2) calls onPrepareDialog, which fills the views through
					// updateTrackViews from the fields set above.
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		// A toolbar color of -1 leaves the player bar background unchanged; the theme color is
		// applied in every case.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(themeColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before onStart, which registers the receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio372144_activity_title);
		// Inflates the player controls into the stub; if nothing is inflated the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep the id it declares.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultAccent == -1)
		{
			defaultAccent = ResourceNames.getDefaultAccent(this);
		}
		
		// resuming becomes true when the info dialog was showing or a fetch was pending, and then
		// a saved list of any age is accepted.
		boolean resuming = false;
		if (savedInstanceState != null)
		{
			resuming = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = resuming;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				resuming = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		resumePending = false;
		// With the manager idle, an expandable list is loaded or expanded through the manager and
		// arrives by broadcast; any other list is built here from the resource arrays and shown at
		// once.
		if (!Audio372144_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio372144_track_types, R.array.Audio372144_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0;
				if (!showingTrackInfo && !resuming)
				{
					// A fresh start accepts a saved list no older than the manager's default of one day;
					// 0 is passed when resuming.
					maxAge = Audio372144_PlaylistManager.PLAYLIST_LIST_MAX_AGE_MILLISECS;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.namespace = "Audio372144/playlist_839073_731979_372144";
				final Playlist.PlaylistExpander expanderWithFiles = expander.setResources(this, R.array.Audio372144_track_files, R.array.Audio372144_track_titles, R.array.Audio372144_track_descriptions, R.array.Audio372144_track_types);
				expanderWithFiles.expandType = Playlist.Expansion.AUTOMATIC;
				expanderWithFiles.order = getShuffleMode();
				expanderWithFiles.repeatMode = getRepeatMode();
				expanderWithFiles.ownerName = getClass().getName();
				playlist = expanderWithFiles.build();
				refreshList();
			}
		}
		else
		{
			// With the manager busy, the flags are recomputed only on a fresh start (saved state
			// restores them otherwise), and the job's own broadcast will deliver the list.
			if (savedInstanceState == null)
			{
				boolean expandable = Playlist.isExpandable(this, R.array.Audio372144_track_types, R.array.Audio372144_track_files);
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}
			
			if (Audio372144_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		applyTheme(-1);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettings. If access was granted, the saved request
		// continues; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequest != -1
				&& pendingTrack != -1)
				{
					requestSetRingtone(pendingRequest, pendingTrack);
				}
			}
			else
			{
				pendingRequest = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog, with its view kept for updateTrackViews and the
		// scroll save; dialog 3 is the progress dialog shown while metadata loads.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next request creates it afresh.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Forgets the pending load and the shown track's fields, so nothing from an earlier track
	 * remains.
	 */
	static void clearTrackState(Audio372144 activity)
	{
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = null;
		activity.trackInfoArtist = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = null;
	}

	/**
	 * A newly shown track info dialog starts scrolled to the top.
	 */
	static void prepareTrackDialog(Audio372144 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackViews()
			{
				// Each optional section hides its heading, divider and text together when the
				// value is empty; the title falls back to a "no title" string instead.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView tv = null;
						View headingView = null;
						View lineView = null;
						tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
						{
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								tv.setText(trackInfoTitle);
							}
							else
							{
								tv.setText(getString(R.string.track_has_no_title));
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The saved scroll offset is applied in a post so it runs
									// after the dialog has laid out its text.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
			}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				updateTrackViews();
				break;
			}
			case 3:
			{
				// Picks a loader: live streams use HtmlLoadTask unless the same uri just failed,
				// assets are read through an AssetFileDescriptor under the list's folder, and
				// other items use StreamLoadTask. All of them end in showTrackInfo.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.source.isLive())
					{
						if (differsFromLastBad(item.uri))
						{
							pendingItem = item;
							TrackInfoTaskCallback callback = new TrackInfoTaskCallback()
							{
								@Override
								public void onTrackInfoLoadComplete(TrackMetadata metadata)
								{
									// A null result records the stream's uri, so reopening the
									// dialog shows empty metadata instead of fetching again; a
									// result clears the record.
									lastHtml = metadata == null ? item.uri : null;
									showTrackInfo(item, metadata);
								}
							};
							HtmlLoadTask task = new HtmlLoadTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoTaskCallback callback = new TrackInfoTaskCallback()
						{
							@Override
							public void onTrackInfoLoadComplete(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset())
						{
							AssetLoadTask task = new AssetLoadTask(callback);
							pendingTask = task;
							try
							{
								String filename = item.uri;
								String assetFolder = playlist.folder;
								if (assetFolder != null && !"".equals(assetFolder))
								{
									filename = assetFolder + "/" + filename;
								}
								
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamLoadTask task = new StreamLoadTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item the progress dialog is removed after the current
					// preparation completes.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Every order other than SEQUENTIAL checks the "on" item; any repeat mode other
				// than ALL_TRACKS and ONE_TRACK checks "off".
				Playlist.Order mode = getShuffleMode();
				int resId = 0;
				if (mode == Playlist.Order.SEQUENTIAL)
				{
					resId = R.id.shuffle_mode_off;
				}
				else
				{
					resId = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.Repeat mode = getRepeatMode();
				int resId = 0;
				switch (mode)
				{
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					default:
					{
						resId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					// Play gives the service this screen's list and starts at its current index,
					// or 0 when there is no list.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int position = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.TRACK_INDEX", position);
						intent.putExtra("com.elvezo.oldiesmusicringtonesoffline.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev:
				{
					// Previous and next go through the service when this list is playing;
					// otherwise they only move the list's cursor and redraw the rows.
					if (isPlayingThisPlaylist())
					{
						intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					if (playlist != null)
					{
						playlist.advance(Playlist.Advance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					final Playlist.Order shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.Order.SEQUENTIAL)
					{
						String status = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.Order.SHUFFLE, status);
					}
					else
					{
						String status = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.Order.SEQUENTIAL, status);
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					final Playlist.Repeat repeatMode = getRepeatMode();
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					switch (repeatMode)
					{
						case ALL_TRACKS:
						{
							String status = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.Repeat.OFF, status);
							break;
						}
						case ONE_TRACK:
						{
							String status = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.Repeat.ALL_TRACKS, status);
							break;
						}
						case OFF:
						{
							String status = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.Repeat.ONE_TRACK, status);
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Reuses a single Toast and changes its text, so quick toggles update one message instead of
	 * queueing several.
	 */
	private void showToast(String status)
	{
		if (status != null && status.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}
}
