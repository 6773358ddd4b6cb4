package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving the playlist in another thread.
 */
public class Audio372141_PlaylistManager
    extends IntentService
{

    /**
     * Loads and saves the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the playlist with the audio streams listed in resource arrays.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current playlist object.
     */
    private static Playlist currentPlaylist;

    /**
     * Whether loading or expanding has been cancelled.
     */    
    private volatile boolean cancelled;

    /**
     * Local Broadcast manager for asynchronous communication with activities.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Action strings:  combined/concatenate the package name with the following relative strings.
     */
    /**
     * ACTION: Load the playlist from a file.
     */
    private static final String ACTION_LOAD = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.LOAD";

    /**
     * ACTION: Expand the current playlist with the audio streams listed in resource arrays.
     */
    private static final String ACTION_EXPAND = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.EXPAND";

    /**
     * ACTION: Save the current playlist.
     */
    private static final String ACTION_SAVE = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.SAVE";

    /**
     * ACTION: Cancel the playlist manager loading or expanding an async action.
     */
    private static final String ACTION_CANCEL = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.action.CANCEL";

    /*
     * Broadcast strings:  combined/concatenate the package name with the following relative strings.
     */
    /**
     * BROADCAST:  Notify other classes that the playlist was loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * BROADCAST:  Notify other classes that the playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * BROADCAST:  Notify other classes that the playlist expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * BROADCAST:  Notify other classes that the playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * BROADCAST:  Notify other classes that there was an error.
     */
    private static final String BROADCAST_ERROR = "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.broadcast.ERROR";

    /*
     * Extras names for the ACTION_LOAD intent.
     */
    /**
     * Extra:  The name of the file where the playlist is stored.
     */
    private static final String EXTRA_FILENAME = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME";

    /**
     * Extra:  The maximum millisecond age of the playlist file to be acceptable when loading.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Extras names used by the ACTION_EXPAND intent and still others used on callbacks.
     */
    /**
     * Extra:  The resource ID of the array of files to expand the main stream list with.
     */
    private static final String EXTRA_FILES_RES_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra:  The resource ID of the array of titles for each audio stream to expand the main stream list with.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra:  The resource ID of the array of descriptions for each audio stream to expand the main stream list with.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra:  The resource ID of the array of track types for each audio stream to expand the main stream list with.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Extras names.
     */
    /**
     * Extra: The ID of the playlist. This extra is only used in callbacks.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra: A Boolean extra defaulting to false that indicates whether the expanded playlist should be saved.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra:  The processing status of the playlist manager as a string.
     */
    private static final String EXTRA_STATUS = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.STATUS";

    /**
     * The name of the preferences file for storing the playlist manager status.
     */
    private static final String PLAYLIST_MGR_PREFS =
        "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager";

    /**
     * @return The action string prefix.
     */
    public static String getActionPrefix()
    {
        // This prefix begins every ACTION_ and BROADCAST_ string. The EXTRA_ names lack the
        // "Audio372141." part, so it does not begin them.
        return "com.elvezo.oldiesmusicringtonesoffline.Audio372141.PlaylistManager.";
    }

    /**
     * Constructor.  Nothing to do here.
     */
    public Audio372141_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super ("Audio372141_PlaylistManager");
    }

    /**
     * Gets the status from the app's shared preferences.
     * 
     * @param cw The ContextWrapper the code calling this method is in.
     * 
     * @return The status value.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        // The status lives in shared preferences, so callers outside the service can read it.
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MGR_PREFS,
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws for any stored text that is not a PlaylistStatus name. setStatus only
            // ever writes name().
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Sets the current playlist object.
     * 
     * @param playlist The playlist object to set. This replaces whatever was there before.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // This field is static and unsynchronized, and it is shared with the worker thread. It is
        // always replaced whole, never modified in place.
        Audio372141_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * True while the stored status shows a load or an expansion in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the playlist manager is in the process of expanding.
     * 
     * @param cw The activity to use as the context for the call.
     * 
     * @return True => The playlist manager is expanding, else false.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the playlist manager is in the process of saving or expanding
     * (where save is set to be called when expanding completes).
     * 
     * @param cw The activity to use as the context for the call.
     * 
     * @return True => The playlist manager is saving or expanding, else false.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist object.
     * 
     * @return The current playlist object.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Create the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader doing a save is left to finish. Only a load that is still pending or running is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves the playlist as the intent's action asks.
     * 
     * @param intent The intent object the started this service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService runs one intent at a time on its worker thread, in arrival order. A null
        // intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the extras are checked, so the whole attempt counts as
                // loading.
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist from the file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day, 86,400,000 ms. createLoadIntent
                // always passes 0, which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                // A missing or empty filename fails at once. A null filename is left out of the
                // error broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This call leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in the status.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Exit if the action was cancelled.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    // Cancellation wins over a successful load. The loaded playlist is dropped and
                    // currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Send out a broadcast indicating that the playlist loaded.
                    // But do nothing if the playlist is null.
                    if (playlist != null)
                    {
                        // currentPlaylist is set before sendBroadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist object.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // Send out a broadcast indicating that the playlist was not loaded.
                    Intent staleIntent = new Intent();
                    // The status extra carries whatever loadPlaylist left, so receivers can tell
                    // stale from missing or failed.
                    staleIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    staleIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    staleIntent.putExtra(EXTRA_STATUS, status.name());
                    staleIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(staleIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local, so setCurrentPlaylist during this run
                // does not change what is expanded.
                Playlist currentPlaylist = Audio372141_PlaylistManager.currentPlaylist;

                // There is nothing to expand without a current playlist.
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistID = currentPlaylist.id;
                // Missing ids default to 0. Without a files id nothing is expanded and
                // ERROR_EXPANDING is reported; a missing titles, descriptions or types id leaves
                // that array out.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist expandedPlaylist = null;
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Exit if the action was cancelled.
                if (cancelled)
                {
                    // A cancel that arrived before expansion started still reports the current
                    // playlist's id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    Resources res = getResources();

                    // Check that the resources could be found.
                    if (res != null && filesResID != 0)
                    {
                        // Expand the playlist with the streams listed in the resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.name);

                        // Make sure the expander object was created.
                        if (expander != null)
                        {
                            // The four arrays are passed to addStreams in this order: urls,
                            // titles, descriptions, track types.
                            String[] fileUrls = res.getStringArray(filesResID);
                            String[] fileTitles = titlesResID != 0 ? res.getStringArray(titlesResID) : null;
                            String[] fileDescriptions =
                                descriptionsResID != 0 ? res.getStringArray(descriptionsResID) : null;
                            String[] fileTrackTypes =
                                trackTypesResID != 0 ? res.getStringArray(trackTypesResID) : null;
                            // These header fields are carried over so the expanded playlist keeps
                            // the current playlist's description, version, creator and date.
                            expander.description = currentPlaylist.description;
                            expander.version = currentPlaylist.version;
                            expander.creator = currentPlaylist.creator;
                            expander.date = currentPlaylist.date;
                            expandedPlaylist = expander.addStreams(fileUrls, fileTitles,
                                fileDescriptions, fileTrackTypes).build();
                        }
                    }
                }

                // Exit if the action was cancelled.
                if (expander != null && expander.isCancelled())
                {
                    // A cancel during addStreams discards the expanded playlist, and
                    // currentPlaylist is not replaced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (expandedPlaylist != null)
                {
                    // When saving is requested, EXPANDED is soon replaced by SAVING, then by SAVED
                    // or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist object.
                        Audio372141_PlaylistManager.currentPlaylist = expandedPlaylist;
                        // The broadcast carries only the id. Receivers get the object from
                        // getCurrentPlaylist.
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // Saving runs after the broadcast, so receivers may react before the file
                        // is written.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is stored before the filename is checked. savePlaylist stores the final
                // result.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is current at this moment is saved. If it is null,
                // ERROR_SAVING is reported.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives. The worker
            // handles intents one at a time, so a cancel handled there would wait behind the
            // running load or expansion.
            if (ACTION_CANCEL.equals(action))
            {
                // This flag is only ever set, never cleared, on this instance. stopSelf ends the
                // instance, and onDestroy cancels the loader and expander again.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that starts this service to load a file containing a list of audio streams.
     * 
     * @param context The context to use.
     * @param filename The file where the playlist is stored.
     * 
     * @return The load intent.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio372141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Age 0 accepts any file age, so a load started this way never reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist synchronously from the saved playlist file.
     * 
     * @param filename The name of the file to try and load the playlist from.
     * @param maxAge The maximum age of the playlist file to load; zero or less accepts any age.
     * 
     * @return The playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;

        // Load the playlist.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so time spent in open does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled or failed: nothing is loaded. A failure reported without an
                    // exception is stored as ERROR_LOADING; the caller handles a cancel.
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long age = now - loader.lastModified;
                    // Example: maxAge 86,400,000 and a file modified two hours ago give age
                    // 7,200,000, which is accepted. A negative age, from a modified time in the
                    // future, is rejected unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to the given file synchronously and broadcasts the result.
     * 
     * @param playlist The latest playlist to be saved.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean updated = false;

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Create the playlist loader.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. With status SAVING, onDestroy then leaves the save
            // running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // updated becomes true only when save returns without an exception.
                    updated = true;
                    setStatus(PlaylistStatus.SAVED);

                    if (updated)
                    {
                        // Send out a broadcast indicating that the playlist saved.
                        Intent savedIntent = new Intent();
                        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(savedIntent);
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!updated)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status from within the App's private data store.
     * 
     * @param playlistStatus The status value to set.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        // The in-memory field is set first for broadcastError. commit writes synchronously, so
        // readStatus sees the new value once this returns.
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS,
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
    
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status update.
     * 
     * @param filename The filename of the playlist file.
     * @param playlistID The ID of the playlist.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra holds the status at the moment of the error, such as a cancel or error value.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
