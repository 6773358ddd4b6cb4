package com.elvezo.oldiesmusicringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 */
public class Audio372144_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX =
			"com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager.";

	/**
	 * This names the preferences file that holds the status; changing it makes statuses already
	 * stored impossible to find.
	 */
	private static final String STATUS_FILENAME = "com.elvezo.oldiesmusicringtonesoffline.Audio372144.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/** Default max age in milliseconds before a loaded playlist is considered stale. */
	public static final long PLAYLIST_LIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE = "com.elvezo.oldiesmusicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** An action to load a specific playlist. */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	/** An action to expand the current playlist. */
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	/** An action to save the current playlist. */
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	/** An action to cancel any playlist loading or expanding. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** The current active playlist. */
    private static Playlist currentPlaylist;

    /** Class used to load playlists from/to file. */
    private volatile Playlist.PlaylistLoader loader;

    /** Class used to expand playlists. */
    private volatile Playlist.PlaylistExpander expander;

    /** Used to broadcast to listeners about completion of loads, expansions or saves. */
    private LocalBroadcastManager broadcastManager;

    /** Status of load, expand, or save operation if applicable. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Cancelled status. Set once a CANCEL action is received. */
    private volatile boolean cancelled = false;

    /** Constructor. */
	public Audio372144_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio372144_PlaylistManager" );
	}

    /**
     * Create a LOAD intent, which must be sent to call onHandleIntent().
     *
     * @param context
     * @param fileName Filename of playlist to load.
     * @return Intent with filename set.
     */
    static Intent createLoadIntent( Context context, String fileName )
	{
		final Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context,
				Audio372144_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, fileName );

		//always load newest version of the playlist
		intent.putExtra( EXTRA_MAX_AGE, 0L );

		return intent;
	}

    /**
     * Get the current status of playlist operations from sharedPreferences where it was saved when
     * the status changed.
     * @param context
     * @return Status
     */
    static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences = context.getSharedPreferences( STATUS_FILENAME,
				Context.MODE_PRIVATE );

		if ( sharedPreferences != null && sharedPreferences.contains( STATUS_KEY ) )
		{
			// valueOf throws IllegalArgumentException for a stored name that no longer matches a
			// PlaylistStatus constant, so renaming a constant breaks statuses already saved on the
			// device.
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

    /**
     * Returns the action prefix associated with this class, which other classes can use to
     * generate their broadcast intents for actions.
     * @return Action prefix to use in Intents or Broadcasts to call or listen for actions.
     */
    public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    /**
     * Set the current playlist to playlist.
     * @param playlist Playlist to set as current playlist.
     */
    static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

    /**
	 * Save the playlist to file.
	 *
	 * @param playlist Playlist to save
	 * @param fileName File to save the playlist to
	 */
	private void savePlaylist( final Playlist playlist, final String fileName )
	{
		// A null playlist, null file name or empty file name is reported as ERROR_SAVING, and
		// nothing is written.
		if ( playlist == null || fileName == null || "".equals( fileName ) )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( fileName, null );
		}
		else
		{
			this.setStatus( PlaylistStatus.SAVING );

			this.loader = new Playlist.PlaylistLoader( playlist );
			if ( null == this.loader )
			{
				// No loader to save with; nothing is saved
			}
			else
			{
				try
				{
					this.loader.save( this, fileName );
					this.setStatus( PlaylistStatus.SAVED );

					// Broadcast the success
					final Intent intent = new Intent();
					intent.setAction( PLAYLIST_SAVED_BROADCAST );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, fileName );
					this.broadcastManager.sendBroadcast( intent );
				}
				catch ( final IOException ex )
				{
					ex.printStackTrace();
					this.setStatus( PlaylistStatus.ERROR_SAVING );
					this.broadcastError( fileName, null );
				}
			}
		}
	}

    /**
	 * Set the status, and also store it so that it can still be accessed by non-bound clients.
	 *
	 * @param status The status
	 */
	private void setStatus( PlaylistStatus status )
	{
			this.status = status;

			final SharedPreferences sharedPreferences = this.getSharedPreferences( STATUS_FILENAME,
					Context.MODE_PRIVATE );

			if ( sharedPreferences != null )
			{
				final SharedPreferences.Editor editor = sharedPreferences.edit();

				if ( editor != null )
				{
					editor.putString( STATUS_KEY, status.name() );

					// commit() writes before returning, so a getStatus call made right after a
					// status change sees the new value.
					editor.commit();
				}
			}
	}

    /**
	 * Broadcast error message, including an extra with the current status.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
			final Intent intent = new Intent();
			intent.setAction( ERROR_BROADCAST );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_STATUS, this.status.name() );

			if ( null != filename )
			{
				intent.putExtra( EXTRA_FILENAME, filename );
			}

			if ( null != playlistId )
			{
				intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
			}

			this.broadcastManager.sendBroadcast( intent );
	}

    /**
     * Helper method to load the playlist file, after checking the age of the stored
     * playlist against maxAge.
     *
     * @param fileName Name of file to load the playlist from
     * @param maxAge Max age allowed for the playlist, in milliseconds; 0 or less means no limit.
     * @return The loaded playlist, or null if it is stale, was cancelled or could not be loaded.
     */
    private Playlist loadPlaylistFile( String fileName, long maxAge )
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if( null == this.loader )
        {
			// No loader; nothing is loaded
        }
		else
		{
			try
			{
				final long startTimeMillis = System.currentTimeMillis();

				this.loader.open( this, fileName );

				//only use the result if the load was neither cancelled nor failed
				if( !this.loader.isCancelled() && !this.loader.hasFailed() )
				{
					// The age is counted from when this load began, not when it ended. With the
					// default max age of 86400000 ms (24 hours), a timestamp 90000000 ms before
					// the start is stale, and so is any timestamp later than the start.
					final long timestampAge_millis = startTimeMillis - this.loader.lastModified;

					// A max age of 0 or less turns the age check off, and any successfully read
					// playlist counts as fresh.
					if ( maxAge > 0 && ( timestampAge_millis < 0 ||
							timestampAge_millis > maxAge ) )
					{
						this.setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = this.loader.readPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );

						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( this.loader.hasFailed() )
				{
					// a failure reported without an exception
					this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( final FileNotFoundException ex )
			{
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException ex )
			{
				ex.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = getStatus( context );

        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = getStatus( context );

        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class goes through this manager, so it must exist before any
		// intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

    @Override
	public void onDestroy()
	{
		//cancel a running loader operation, unless we are in the middle of saving
		if( this.status != PlaylistStatus.SAVING &&
				null != this.loader && ( this.loader.isPending() || this.loader.isRunning() ) )
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if( null != this.expander && ( this.expander.isPending() || this.expander.isRunning() ) )
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

    @Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_LOAD_PLAYLIST.equals( action ) )
			{
				this.setStatus( PlaylistStatus.LOADING );

				final String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// Without this extra, playlists older than 24 hours are rejected as stale.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE,
						PLAYLIST_LIST_MAX_AGE_MILLISECS );

				if ( null == fileName || "".equals( fileName ) )
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( fileName, null );
					return;
				}
				else
				{
					final Playlist playlist = this.loadPlaylistFile( fileName, maxAge );

                    // The loader and expander may have been cancelled from the main thread while
                    // the load ran, so this is checked after loading and before any result is
                    // published.
                    if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() )
                            || ( this.expander != null && this.expander.isCancelled() ) )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( fileName, null );
                        return;
                    }

					if ( null != playlist )
					{
						if ( null != playlist )
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction( PLAYLIST_LOADED_BROADCAST );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is set before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra( EXTRA_FILENAME, fileName );
							loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							this.broadcastManager.sendBroadcast( loadedIntent );
						}
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra( EXTRA_STATUS, this.status.name() );
						notLoadedIntent.putExtra( EXTRA_FILENAME, fileName );
						this.broadcastManager.sendBroadcast( notLoadedIntent );
					}
				}
			}
			else if ( ACTION_EXPAND_PLAYLIST.equals( action ) )
			{
				this.setStatus( PlaylistStatus.EXPANDING );

                // The shared static playlist is copied to a local once, so a call to
                // setCurrentPlaylist during the expansion does not switch playlists halfway.
                final Playlist expandingPlaylist = currentPlaylist;

                //if a playlist is not found, don't continue
				if ( null != expandingPlaylist )
				{
                    final String playlistId = expandingPlaylist.id;

					//get files parameter, if any
					final int filesResID = intent.getIntExtra( EXTRA_FILES_RESOURCE_ID, 0 );

					//get titles parameter, if any
					final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RESOURCE_ID, 0 );

					//get descriptions parameter, if any
					final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RESOURCE_ID, 0 );

					//get trackTypes parameter, if any
					final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RESOURCE_ID, 0 );

					//get fileName parameter, if any
					final String fileName = intent.getStringExtra( EXTRA_FILENAME );

					//get saveAfterExpanding parameter, if any
					final boolean saveAfterExpanding = ( !"".equals( fileName ) &&
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

					Playlist expandedPlaylist = null;

					if( this.cancelled )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, expandingPlaylist.id );
						return;
					}
					else if ( null != expandingPlaylist )
					{
						final Resources resources = this.getResources();

						// Without a files id there is nothing to expand, and ERROR_EXPANDING is
						// reported below.
						if ( null != resources && 0 != filesResID )
						{
							this.expander = new Playlist.PlaylistExpander( expandingPlaylist.id,
                                    expandingPlaylist.name );

							if ( null != this.expander )
							{
								final String [] filesArray = resources.getStringArray( filesResID );
								final String [] titlesArray = 0 != titlesResID ? resources.getStringArray( titlesResID ) : null;
								final String [] descriptionsArray =
										0 != descriptionsResID ? resources.getStringArray( descriptionsResID ) : null;
								final String [] trackTypesArray =
										0 != trackTypesResID ? resources.getStringArray( trackTypesResID ) : null;

								this.expander.complexity = expandingPlaylist.complexity;
								this.expander.featuredDescriptions = expandingPlaylist.featuredDescriptions;
								this.expander.featuredFiles = expandingPlaylist.featuredFiles;
								this.expander.maxDescriptionsPerItem = expandingPlaylist.maxDescriptionsPerItem;

								expandedPlaylist = expander.
                                        addStreams( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
							}
						}
					}

					if ( null != this.expander && this.expander.isCancelled() )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlistId );
					}
					else if ( null != expandedPlaylist )
					{
						this.setStatus( PlaylistStatus.EXPANDED );

						AudioService.onPlaylistExpanded( expandedPlaylist );

						if ( null != expandedPlaylist )
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction( PLAYLIST_EXPANDED_BROADCAST );
							expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// From here on the expanded playlist replaces the one it was built
							// from.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							this.broadcastManager.sendBroadcast( expandedIntent );
						}

						if ( saveAfterExpanding )
						{
							// The file is only saved after listeners have been told about the
							// expansion.
							this.savePlaylist( expandedPlaylist, fileName );
						}
					}
					else
					{
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, playlistId );
					}
				}
				else
				{
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE_PLAYLIST.equals( action ) )
			{
				// SAVING is recorded before savePlaylist runs, so a missing playlist or file name
				// still goes from SAVING to ERROR_SAVING.
				this.setStatus( PlaylistStatus.SAVING );

				//get fileName parameter, if any
				final String fileName = intent.getStringExtra( EXTRA_FILENAME );

				this.savePlaylist( currentPlaylist, fileName );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				//cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * IntentService hands intents to one worker thread in order, so a CANCEL queued there would
	 * only run after the current load or expansion ends. This runs at once, on the main thread,
	 * and flags the running loader and expander, which is why those fields are volatile. The
	 * intent is still passed to super, so it is queued too and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( null != intent && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			// Nothing in this class sets this back to false, so once a cancel arrives, later LOAD
			// and EXPAND intents handled by this same instance also end as cancelled.
			this.cancelled = true;
			if ( null != this.loader )
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( null != this.expander )
			{
				this.expander.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
