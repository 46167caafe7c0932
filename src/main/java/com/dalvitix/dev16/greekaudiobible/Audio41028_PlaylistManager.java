package com.dalvitix.dev16.greekaudiobible;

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
 * An {@link IntentService} subclass for loading and saving {@link Playlist}s, as well as for
 * expanding playlists from string-array resources.
 * <p/>
 * Events originating from this service are broadcast to interested parties via local broadcasts.
 */
public class Audio41028_PlaylistManager extends IntentService {
	/**
	 * Container for the playlist most recently loaded by the service. Other components should read it
	 * after the service broadcasts a PLAYLIST_LOADED or PLAYLIST_EXPANDED event.
	 */
	private static Playlist currentPlaylist;

    /**
     * Written by onHandleIntent after a load or expand and read by other components without
     * locking; a SAVE action always writes whatever this holds at that moment.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * When true, indicates that a LOAD, EXPAND or SAVE operation is to be cancelled
     */
    private volatile boolean cancelled;

	/**
	 * Current status of the service's activities.
	 * <p/>
	 * This field should never be updated directly. Call {@link #setStatus(PlaylistStatus)} to do so.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist loader that is active during a load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Playlist expander that is active during an expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio41028_PlaylistManager() {
		super("Audio41028_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load operation if one is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Set the state of the loader to STOPPED so that it doesn't execute any subsequent loading logic
            loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }

        // Cancel an expand operation if one is in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is set on the main thread while onHandleIntent runs on the worker thread,
            // which is why it is volatile.
            cancelled = true;

            // Cancel a loading operation if one is in progress
	        if (loader != null) {
		        loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
	        }

	        // Cancel an expanding operation if one is in progress
	        if (expander != null) {
		        expander.cancel();
	        }

	        // Shut the service down immediately
            stopSelf();
        }

        // A CANCEL intent is still queued through the superclass, so onHandleIntent receives it
        // later and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);

				// Maximum age (in milliseconds) above which a playlist's information is considered
				// no longer current (and thus cannot be used)
				final long MAX_AGE_MILLISECONDS =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A null or empty file name skips loading entirely and is reported as
				// ERROR_LOADING.
				if (FILENAME != null && !"".equals(FILENAME)) {
                    Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECONDS);

					// Finish now if we were cancelled. Leave a note to reflect this.
					//
					// Any other state reached in the interim is overridden by the CANCELLED_LOADING state.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        // (Presume the cancellation was for a loading op)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast the feedback to whomever's interested
                        broadcastError(FILENAME, null);

                        return;
                    }

					// A null playlist means the load ended as STALE, NOT_FOUND, ERROR_LOADING or a
					// failed header, and status holds that outcome.
					if (playlist != null) {
						// Tell the world about the new playlist
                        if (playlist != null) {
                            Intent broadcastIntent =
                                    new Intent(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the new playlist as current
                            setCurrentPlaylist(playlist);

                            // Add information as extras
                            // Note that the Playlist object itself is not put into the Intent
                            broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the loaded playlist information to all listeners
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
					}
					else {
						// The playlist was not loaded (stale, not found or failed); report the status
						Intent broadcastIntent =
							new Intent(BROADCAST_PLAYLIST_NOT_LOADED);

						// Add information as extras
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use this extra to tell a stale playlist apart from a missing
						// or unreadable file.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						// Supply optional argument for feedback purposes
						broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);

						// Broadcast the not-loaded playlist information to all listeners
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current (unexpanded) playlist
                Playlist unexpandedPlaylist = getCurrentPlaylist();

				if (unexpandedPlaylist != null) {
					// Cache its ID for use in case we need it for error broadcasting
					String unexPlID = unexpandedPlaylist.id;

					final int FILES_RES_ID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME =
						intent.getStringExtra(EXTRA_FILENAME);
					boolean doSavePlaylist = false;
					Playlist expandedPlaylist = null;

					// A null FILENAME still passes this test; savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(FILENAME)) {
						doSavePlaylist =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

	                // Do no further work if we were cancelled. Leave a note to reflect this.
	                if (this.cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	                    // Broadcast the feedback to whomever's interested
	                    broadcastError(null, unexpandedPlaylist.id);
	                    return;
	                }
	                else if (unexpandedPlaylist != null) {
	                    Resources resources = this.getResources();

	                    if (resources != null) {
	                        this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
	                                unexpandedPlaylist.title);
	                        expander.path = unexpandedPlaylist.folder;

	                        if (this.expander != null) {
	                            // Extract data from the string-array resources
	                            String[] files = resources.getStringArray(FILES_RES_ID);
	                            String[] titles = resources.getStringArray(TITLES_RES_ID);
	                            String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
	                            String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);

	                            // Copy the unexpanded playlist's information to the expander
	                            this.expander.description = unexpandedPlaylist.description;
	                            this.expander.author = unexpandedPlaylist.author;

	                            // Build the expanded playlist from the array data
	                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
	                }

	                // If operation was aborted before completion, broadcast the cancellation and stop
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, unexPlID);

	                    return;
	                }

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

                        // The unexpanded playlist is passed here, not the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

						// Tell the world about the expanded playlist
						if (expandedPlaylist != null) {
							Intent broadcastIntent =
								new Intent(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the new playlist as current, so that it can be accessed
                            // by listeners of the playlist-expanded event.
                            setCurrentPlaylist(expandedPlaylist);

							// Add information as extras.
							// Note that the Playlist object itself is not put into the Intent.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast the expanded playlist information to all listeners
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Flush the expanded playlist to file if requested
						if (doSavePlaylist)
							savePlaylist(expandedPlaylist, FILENAME);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexPlID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String FILENAME =
					intent.getStringExtra(EXTRA_FILENAME);

				Playlist playlist = getCurrentPlaylist();

				// A null playlist or empty file name results in ERROR_SAVING and an error
				// broadcast, not an exception.
				savePlaylist(playlist, FILENAME);
			}
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

	/** Load the playlist from file */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

		// Set up a PlaylistLoader with which to perform operations
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Note the current time to compare it with the playlist's saved time
                long milliseconds = System.currentTimeMillis();

                // Load the playlist's header first, so its age can be checked before loading the rest
                loader.load(this, filename);

                // Stop if the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed header load is reported as ERROR_LOADING; a cancelled one is
                    // reported by the caller as CANCELLED_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Calculate the time that has elapsed between the playlist's saved time and now
                long elapsedMilliseconds = milliseconds - loader.timestamp;

                // A maxAge of 0 or less turns off the age check, as createLoadIntent does. A saved
                // time in the future (negative elapsed) counts as stale. For example, with
                // 86,400,000 ms as the maximum and a file saved 90,000,000 ms ago, the playlist is
                // STALE.
                if (maxAgeMilliseconds > 0
                        && (elapsedMilliseconds < 0 || elapsedMilliseconds > maxAgeMilliseconds)) {
                    // A positive maximum age was specified and is being exceeded
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Fully load the content
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}

	/**
	 * Save the playlist to file and broadcast the result.
	 * @param playlist
	 * @param FILENAME
	 */
	private void savePlaylist(Playlist playlist, String FILENAME) {
		if (playlist != null && FILENAME != null && !"".equals(FILENAME)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so onDestroy treats it as a save in progress through the
			// SAVING status.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, FILENAME);

				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent =
					new Intent(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add the playlist's filename so that it has context
				broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);

				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached both for invalid arguments and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(FILENAME, null);
	}

	/** Set the service's current status.
	 * <br/><br/>
	 * The status is also stored in the shared preferences so that other components can read it.
	 * It should always be used to update the current status rather than setting the field directly.
	 *  */
	private void setStatus(PlaylistStatus status) {
		// Update instance variable
		this.status = status;

		// Save the current status in the shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously so that getStatus in other components sees the new
				// value straight away.
				editor.commit();
			}
		}
	}

	/**
	 * Indicate the service's current status, as stored in the shared preferences.
	 *
	 * @return The service's current status, or PlaylistStatus.UNKNOWN if there isn't one available
	 * (possibly because the service never started).
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Default status to return
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}

        return status;
	}

	/** Indicate whether the service is currently on the EXPANDING branch of its state machine. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/** Indicate whether the service is currently on either the LOADING or EXPANDING division of its state machine. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	/** Indicate whether the service is currently on either the SAVING or EXPANDING division of its state machine. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Create and initialize an Intent for loading a playlist from file, with no maximum age.
	 *
	 * @param context - Context used to address this service.
	 * @param FILENAME - File name of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String FILENAME) {
		// Create the object
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio41028_PlaylistManager.class);

		// Add parameters
		intent.putExtra(EXTRA_FILENAME, FILENAME);
		// A value of 0 turns off the staleness check in loadPlaylist, so any saved age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

    /**
     * Broadcast that the playlist manager is exiting with an error
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent =
            new Intent(BROADCAST_ERROR);

        // Categorize the broadcast as 'default', and add the service's
        // status as an extra so that listeners have some context
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, because the extra carries the current value.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        // Add the filename if available
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // Add the ID if available
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the error broadcast to all listeners
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Return the action name prefix associated with this service. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/**
	 * Action prefix for this class's action strings.
	 *
	 * <p>Hard-coded and must be separately maintained with every class rename.</p>
	 */
	private static final String ACTION_PREFIX =
		"com.dalvitix.dev16.greekaudiobible.Audio41028.PlaylistManager.";

	/** Name of the shared preferences file holding the service's status. */
	private static final String PREFS_NAME =
		"com.dalvitix.dev16.greekaudiobible.Audio41028.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                          ACTIONS
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                          PARAMETERS
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String EXTRA_FILENAME =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";

	/**
	 * Numeric ID of the string-array resource to be read for expanding a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When true, indicates that after a playlist has been expanded, it is to be immediately saved to file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                        BROADCASTS
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Parameter to return the service status (the name of a PlaylistStatus constant, obtained via
	 * PlaylistStatus.name()) when the expected results could not be provided.
	 */
	public static final String EXTRA_STATUS =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";

	/**
	 * Passed with the BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR events
	 * so that the receiver can identify the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	
}
