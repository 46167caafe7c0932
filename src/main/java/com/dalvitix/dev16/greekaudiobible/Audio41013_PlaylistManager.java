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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41013_PlaylistManager extends IntentService {

    /** The currently loaded playlist. Static, so it is kept independent of this service instance. */
    private static Playlist currentPlaylist;

    /** Loads/saves to file. */
    private volatile Playlist.PlaylistLoader store;

    /** Class that builds a playlist from strings. */
    private volatile Playlist.PlaylistExpander builder;

    /** Flag to bail out of long tasks. */
    private volatile boolean cancelled;

    /** For reporting back to calling activity. */
    private LocalBroadcastManager broadcastManager;

    /** Current state of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio41013_PlaylistManager() {
        super("Audio41013_PlaylistManager");
    }

    /**
     * Sets currentPlaylist to a given playlist.
     *
     * @param p the playlist
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio41013_PlaylistManager.currentPlaylist = p;
    }

    /** Getter method for the current playlist. */
    static Playlist getCurrentPlaylist() {
        return Audio41013_PlaylistManager.currentPlaylist;
    }

    /** Standard Android utility task. Creates the broadcast manager.
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Getter method for the prefix of this service's actions.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.";
    }

    /**
     * Utility task. Clean up in case service is killed before finishing.
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off partway; a load is stopped and
        // an expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
	        if (store != null && (store.isRunning() || store.isPending())) {
	            store.state = Playlist.PlaylistLoader.LoadState.STOPPED;
	        }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Utility task. Capture the "cancel" signal and stop stoppable activity (mainly expanding)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches the running task at once
        // instead of waiting behind it in the IntentService queue.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The cancel intent is still queued for onHandleIntent after this, where it does
                // nothing; the flag stays set for the rest of this instance's life.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service ends it once the current intent returns, so any load,
                // expand or save requests still queued are dropped.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /** Main task. On receiving each intent, determines action and takes steps to try and fulfill
     * the request. These steps are then reflected in the current status, which is saved locally.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents can be null when the system restarts the service, so every action is skipped in
        // that case.
        if (intent != null) {   // null check just in case
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilepath = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 86400000 ms (24 h × 3600 s ×
                // 1000) is treated as stale; createLoadIntent passes 0 to accept any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);  // one day
                // An empty or missing path fails before any loader is made, so store may still
                // hold the object from an earlier request.
                if (playlistFilepath == null || "".equals(playlistFilepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilepath, null);
                    return;
                }
                Playlist p = loadPlaylist(playlistFilepath, maxAge);
                
            	// If loader has been cancelled, skip rest of steps.
                if (cancelled ||
	        		(store != null && store.isCancelled()) || (builder != null && builder.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilepath, null);
                    return;
                }

            	if (p != null) {
            		if (p != null) {
            			// Broadcasts the loaded playlist's ID, for receiving activity to match.
	                    Intent messageIntent = new Intent();
	                    messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The static playlist is set before the broadcast so receivers that call
	                    // getCurrentPlaylist see the new one.
	                    Audio41013_PlaylistManager.currentPlaylist = p;
	                    messageIntent.putExtra(EXTRA_FILENAME, playlistFilepath);
	                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                    broadcastManager.sendBroadcast(messageIntent);
            		}
            	}
            	else {
            		// If the load attempt failed, report it along with the current status.
	                Intent messageIntent = new Intent();
	                messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status tells receivers why loading failed: NOT_FOUND, STALE or
	                // ERROR_LOADING, as set in loadPlaylist.
	                messageIntent.putExtra(EXTRA_STATUS, this.status.name());
	                messageIntent.putExtra(EXTRA_FILENAME, playlistFilepath);
	                broadcastManager.sendBroadcast(messageIntent);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

            	// Expansion works on whatever playlist was loaded last, so a load must have
            	// succeeded before this action is sent.
            	final Playlist srcPlaylist = Audio41013_PlaylistManager.currentPlaylist;
            	if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	final String playlistId = srcPlaylist.id;
                // Resource ids default to 0, which getStringArray does not accept, so the sender
                // must supply all four extras.
                final int expansionFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int expansionTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int expansionDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int expansionTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilepath = intent.getStringExtra(EXTRA_FILENAME);
                // A null path still sets save to true when the flag is set; savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(playlistFilepath)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist p = null;
                // If initial loader has been cancelled, skip expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                }
                else {
                	Resources res = getResources();
                	if (res != null) {
                        builder = new Playlist.PlaylistExpander( srcPlaylist.id, srcPlaylist.title );
                        builder.path = srcPlaylist.folder;
                        if (builder != null) {
                            String[] tracks = res.getStringArray(expansionFilesResId);
                            String[] titles = res.getStringArray(expansionTitlesResId);
                            String[] descriptions = res.getStringArray(expansionDescriptionsResId);
                            String[] typeNames = res.getStringArray(expansionTypesResId);

                            builder.description = srcPlaylist.description;
                            builder.category = srcPlaylist.category;
                            p = builder.addTracks(tracks, titles, descriptions, typeNames)
                                    .build();
                        }
                	}
                }

                // If expanding has been cancelled, skip rest of steps.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (p != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is given the source playlist, not the expanded result p.
                	AudioService.onPlaylistExpanded(srcPlaylist);
                }
                
                if (p != null) {
                    // Broadcasts the loaded playlist's ID, for receiving activity to match.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save or expand
                    // uses the expanded version.
                    Audio41013_PlaylistManager.currentPlaylist = p;
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(messageIntent);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Saving runs only after the EXPANDED broadcast, so receivers get the expanded
                // playlist even if the save then fails.
                if (save) {
                    savePlaylist(p, playlistFilepath);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = Audio41013_PlaylistManager.currentPlaylist;
                final String playlistFilepath = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(p, playlistFilepath);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist from local storage.
     *
     * @param playlistFilepath Local path+filename for the saved item.
     * @param maxAge Maximum age (in milliseconds) that the playlist may be. A value of 0 or less
     *               means any age.
     * @return Instance of the loaded playlist, or null.
     */
    private Playlist loadPlaylist(String playlistFilepath, long maxAge) {
    	Playlist p = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) { return null; }
        try {
            // The time is read before the load, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            store.load(this, playlistFilepath);
            // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
            if (!(store.isCancelled() || store.hasFailed())) {
                long age = now - store.timestamp;
                // A timestamp in the future counts as stale too. Example: maxAge 86400000 and age
                // 90000000 is STALE; maxAge 0 skips the check.
                if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    p = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            }
            else if (store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separate from other I/O errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * Saves the playlist to local storage.
     *
     * @param p Full Playlist object to be saved.
     * @param playlistFilepath Local path+filename for the saved item.
     */
    private void savePlaylist(Playlist p, String playlistFilepath) {
        boolean success = false;

        // A null playlist or an empty path skips the write and falls through to ERROR_SAVING with
        // an error broadcast.
        if (p != null && playlistFilepath != null && !"".equals(playlistFilepath)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store means onDestroy and cancel now see the save loader; onDestroy leaves
            // it running while the status is SAVING.
            store = new Playlist.PlaylistLoader(p);
            if (store == null) { return; }
            try {
                store.save(this, playlistFilepath);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra(EXTRA_FILENAME, playlistFilepath);
            broadcastManager.sendBroadcast(messageIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilepath, null);
        }
    }

	/**
	 * Sets the playlist's status and stores it in local storage.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also kept in shared preferences so activities can read it through
		// getStoredStatus without binding to the service.
		this.status = status;

		SharedPreferences sharedPref = getSharedPreferences(
				"com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes at once, so a reader on another thread sees the new status as soon
				// as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns stored status from local storage.
	 *
	 * @param activity the activity
	 * @return the stored status
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper activity) {
		// With no stored value the result is UNKNOWN; a stored name that matches no constant makes
		// valueOf throw.
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = activity.getSharedPreferences(
				"com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				statusToReturn = PlaylistStatus.valueOf(
						sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return statusToReturn;
	}

	/**
	 * Helper function - if extracting playlist, return true.
	 *
	 * @param activity the activity
	 * @return true, if extracting
	 */
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStoredStatus(activity);
		
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper function - if loading or extracting playlist, return true.
	 *
	 * @param activity the activity
	 * @return true, if loading or extracting
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStoredStatus(activity);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper function - if saving or extracting playlist, return true.
	 *
	 * @param activity the activity
	 * @return true, if saving or extracting
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStoredStatus(activity);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates the load intent.
	 *
	 * @param activity context the intent is created for
	 * @param playlistFilepath the playlist filepath
	 * @return the intent
	 */
	static Intent createLoadIntent(Context activity, String playlistFilepath) {
        Intent loadIntent = new Intent(
        		Audio41013_PlaylistManager.ACTION_LOAD,
                null, activity, Audio41013_PlaylistManager.class);
        loadIntent.putExtra(Audio41013_PlaylistManager.EXTRA_FILENAME, playlistFilepath);
        // 0 turns off the age check in loadPlaylist, so a saved playlist of any age is loaded.
        loadIntent.putExtra(Audio41013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // accept any age
        return loadIntent;
	}

    /**
     * Broadcast an error
     */
    private void broadcastError(String playlistOnError, String filterIdOnError) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name; receivers can turn it back with
        // PlaylistStatus.valueOf.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistOnError != null) {
            messageIntent.putExtra(EXTRA_FILENAME, playlistOnError);
        }
        if (filterIdOnError != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, filterIdOnError);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    public static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.action.LOAD";
    
    public static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.action.EXPAND";
    
    public static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.action.SAVE";
    
    public static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio41013.PlaylistManager.broadcast.ERROR";
}
