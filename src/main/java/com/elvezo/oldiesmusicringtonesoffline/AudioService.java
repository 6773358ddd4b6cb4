/*
 * Runs playback of one playlist at a time as an Android service. Commands arrive as start intents
 * in onStartCommand or as calls through the binder, and playlists arrive from other threads
 * through onPlaylistLoaded and onPlaylistExpanded, which post to the main looper and reach the
 * running instance. play releases any old MediaPlayer, makes a new one and prepares it
 * asynchronously; onPrepared starts it only while the state is still Preparing, and onCompletion
 * advances the playlist and plays its new current track. Every state change goes through setState,
 * which copies the state into the playlist and broadcasts it locally.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it holds with a MediaPlayer, and reports its state,
 * position, title and errors as local broadcasts (category DEFAULT). Activities bind to it through
 * LocalBinder and start it with the actions that the get...Action methods name.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means the track starts as soon as its player is prepared; a pause during
     * preparation turns it into Paused, so the prepared track then waits for a PLAY.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.elvezo.oldiesmusicringtonesoffline.";
    /**
     * Other components must send these exact strings, which the get...Action methods hand out.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Position in milliseconds at which the next prepared track starts; it is used once.
     */
    public int startOffset;

    /**
     * The running service, which the static playlist hand-overs reach. Null when none runs.
     */
    private static AudioService instance;

    /**
     * Null until setPlaylist or a loaded list arrives; PREV, NEXT and play do nothing without it,
     * and completion then stops.
     */
    private Playlist playlist;
    /**
     * Non-null only between play creating it and release; every new track gets a new MediaPlayer.
     */
    private MediaPlayer player;
    /**
     * The item loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Set by onPrepared and cleared by release; it guards every call that needs a prepared player:
     * resume, position, duration and seek.
     */
    private boolean prepared;
    private State state = State.Stopped;

    /**
     * A PLAY for a playlist that the service does not hold waits for that list: while autoStart
     * is set, onPlaylistLoaded plays pendingTrack of the list whose id is pendingPlaylistId.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 means the current track of the loaded list, as play treats a negative index.
     */
    private int pendingTrack = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hand-overs reach the service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // The field is cleared only while it still points at this service, so a newer instance is
        // not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding the service weakly.
        return new LocalBinder<>(this);
    }

    /**
     * START (the bind intent's action) only brings the service up; the other actions control
     * playback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action, and the call only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing, which makes play use the current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Example: while holding list "a", a PLAY for "b" with track 3 and a load intent
            // stores ("b", 3), sends the load intent and plays track 3 once list "b" arrives;
            // without a load intent, index 3 of "a" plays at once.
            if (playlistId != null && loadIntent != null &&
                    (playlist == null || !playlistId.equals(playlist.id))) {
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means the list will not arrive, so nothing is left
                    // waiting for it.
                    autoStart = false;
                    broadcastError("Unable to load the playlist " + playlistId);
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // While Preparing there is no started player to pause; the Paused state alone keeps
            // onPrepared from starting it.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            // playCurrent clears currentItem, so the new current track restarts even when it is
            // the same item, e.g. previous on the first track with repeat off stays on it and
            // plays it from the start.
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.Advance.MANUAL);
            playCurrent();
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Hands a list read by a playlist manager (any thread) to the running service: it plays a
     * track that a PLAY intent left waiting for this list, or else replaces the service's list
     * when that is the same playlist.
     */
    public static void onPlaylistLoaded(final Playlist list) {
        post(list, true);
    }

    /**
     * Hands an expanded list to the running service when it holds the same playlist.
     */
    public static void onPlaylistExpanded(final Playlist list) {
        post(list, false);
    }

    private static void post(final Playlist list, final boolean loaded) {
        // The handler runs playlistArrived on the main thread, the same thread that handles
        // intents and creates the player, so the fields are not touched from two threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A list that arrives after the service is gone is dropped.
                if (instance != null && list != null) {
                    instance.playlistArrived(list, loaded);
                }
            }
        });
    }

    private void playlistArrived(Playlist list, boolean loaded) {
        // Only a loaded list, never an expanded one, completes a waiting PLAY, and only when its
        // id is the awaited one.
        if (loaded && autoStart && list.id != null && list.id.equals(pendingPlaylistId)) {
            autoStart = false;
            setPlaylist(list);
            play(pendingTrack);
        } else if (playlist != null && playlist != list && playlist.isSameAs(list)) {
            // The new version keeps the modes and the track being played.
            int index = currentItem != null ? list.indexOf(currentItem) : playlist.getCurrentIndex();
            if (list.hasIndex(index)) {
                list.setCurrentIndex(index);
            }
            list.repeatMode = playlist.repeatMode;
            list.order = playlist.order;
            // The new list takes over the live player state that setState keeps in the old one.
            list.playerState = state;
            playlist = list;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played, if any, goes on playing.
     */
    public void setPlaylist(Playlist list) {
        playlist = list;
    }

    /**
     * False drops a PLAY that waits for its playlist to be loaded.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Plays the track at index, or the current one (the first when none) for a negative index.
     * A PLAY for the track already loaded resumes it when paused and leaves it alone otherwise.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: current index -1 gives track 0; current index 4 gives track 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // An index outside the list stops playback instead of leaving the old track loaded.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        if (currentItem != null && AudioItem.isSameItem(item, currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // A paused track whose player is not prepared yet goes back to Preparing, so
                    // onPrepared starts it.
                    setState(State.Preparing);
                }
            }
            return;
        }
        // Releasing first keeps a single player at a time and resets prepared for the new track.
        release();
        currentItem = item;
        setState(State.Preparing);
        // TRACK_CHANGED and the new title go out before preparation, so screens show the track
        // while it loads.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastTitle();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset tracks live under the playlist's folder in the app's assets; the descriptor's
            // start offset and length select the file inside the package.
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference to the descriptor, so the asset descriptor
                // can be closed once the source is set.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous preparation keeps network streams off the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The title is read into the message before fail stops playback and clears
            // currentItem.
            fail("Unable to play " + getTitle() + ": " + e.getMessage());
        }
    }

    /**
     * Plays the playlist's current index; an index of -1 (the end with repeat off) stops.
     */
    private void playCurrent() {
        int index = playlist.getCurrentIndex();
        // -1 comes from advance at the end of the list with repeat off.
        if (index == -1) {
            stop();
        } else {
            release();
            // Clearing currentItem makes play treat the track as new, so it is reloaded from the
            // start even when it is the same item.
            currentItem = null;
            play(index);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(State.Stopped);
        broadcastTitle();
        // A stopped service with bound clients keeps running until they unbind.
        stopSelf();
    }

    private void fail(String message) {
        stop();
        // The error goes out after the Stopped state and the empty title.
        broadcastError(message);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so nothing reads position or duration from a failed track.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The offset applies to the first track prepared after it is set and is then reset, so
        // later tracks start at 0.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
            startOffset = 0;
        }
        // A pause during preparation left the state Paused, so the prepared track does not start.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * Repeat ONE_TRACK replays the track; otherwise the playlist advances in its order, wrapping
     * with ALL_TRACKS and stopping at the end with OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else {
            // With ONE_TRACK advance returns the same index, and playCurrent then replays the
            // track from the start.
            playlist.advance(Playlist.Advance.AUTOMATIC);
            playCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getTitle() + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // Keeping the state in the playlist lets a saved list or a list handed over in
        // playlistArrived carry it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    /**
     * Sends the title line; "" after a stop, which the screens show as their no-track text.
     */
    private void broadcastTitle() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isLoading() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track comes from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * True while a prepared track is loaded, so position and duration are known.
     */
    public boolean hasTrack() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title line: the track's title, its uri when it has none, and "" with no track.
     */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: a track with title "" and uri "a.mp3" shows "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // POSITION_CHANGED is sent only when the seek was passed to a prepared player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.Order getShuffleMode() {
        // With no playlist the defaults of a new list are reported.
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public Playlist.Repeat getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
    }

    public void setRepeatMode(Playlist.Repeat repeat) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
