/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager, with actions built as ACTION_PREFIX plus
 * a suffix. The playlist produced by a load or an expansion is kept in the static currentPlaylist,
 * which later expand and save requests read, so those need a successful load first. Progress is
 * held in the volatile status field and mirrored into SharedPreferences under "STATUS", so other
 * components can query it through the static getStatus helpers without a service instance. Cancel
 * intents are handled in onStartCommand on the main thread, which flags or stops the loader and
 * expander that the worker is using.
 */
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
 * <p>An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio41015_PlaylistManager extends IntentService {
    public static final String ACTION_SAVE =
    										"com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.SAVE";
    public static final String EXTRA_FILENAME =
    												"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    
    public static final String ACTION_LOAD =
    										"com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.LOAD";
    /**
     * Read as a long; onHandleIntent defaults it to one day, and a value of zero or below disables
     * the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    					"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String ACTION_EXPAND =
    										"com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.EXPAND";
    /**
     * Resource IDs of string arrays for the expansion; each defaults to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID =
    							"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    							"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String ACTION_CANCEL =
			"com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.CANCEL";
    
    /**
     * Carries the PlaylistStatus name as it stands when the broadcast is sent.
     */
    public static final String EXTRA_STATUS =
    								"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
    					"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Used both as the SharedPreferences file name for the status and as the base of
     * ACTION_PREFIX.
     */
    private static final String NAME = "com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager";
    private static final String ACTION_PREFIX = NAME + ".";

	/**
	 * Static, so it is shared by every service instance and by the static accessors; it is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile like loader, so the main thread sees the instance the worker is currently running
	 * and can cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set only by a cancel intent; nothing in this class clears it, so later load and expand
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio41015_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio41015_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio41015_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	// The broadcaster must exist before any request runs, since every result path sends
    	// through it.
    	super.onCreate();
    	// Setup broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A running load or save is stopped by setting its state, except while status is SAVING so
    	// a save in progress is left to complete; a pending or running expansion is cancelled.
    	if (status != PlaylistStatus.SAVING &&
    		loader != null &&
    		(loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
    	}
    	
    	if (expander != null &&
    		(expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels are acted on here rather than in onHandleIntent, because intents there are
		// handled one at a time and a cancel would otherwise wait behind the very request it
		// should stop.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}
		
		// The cancel intent still goes to super, so it is queued and reaches onHandleIntent, where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set status
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            	
            	// The default 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
            	final long maxAgeMillisecs = intent.getLongExtra(
            		        				EXTRA_MAX_AGE_MILLISECS,
            		        				1000 * 60 * 60 * 24);
            	
                // A missing or empty filename fails before any loader is created.
                if (filename == null ||
                	"".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Load and create a new playlist from file
                Playlist newPlaylist =
            		loadPlaylist(filename, maxAgeMillisecs);
                
                // Loading runs synchronously, so cancellation can only be checked after
                // loadPlaylist returns; the expander test also catches an expander left from an
                // earlier expand request.
                if (cancelled ||
                	(loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (newPlaylist != null) {
                	if (newPlaylist != null) {
                        // Set up an Intent and its action
                		Intent playlistBroadcast = new Intent();
                		playlistBroadcast.setAction(ACTION_PREFIX +
                									BROADCAST_PLAYLIST_LOADED_SUFFIX);
                		// Add a category
                		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Save current playlist
                		Audio41015_PlaylistManager.setCurrentPlaylist(newPlaylist);
                		// Add filename
                		playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
                		// Add playlist ID
                		playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                								newPlaylist.id);
                		// Broadcast loaded playlist
                		broadcaster.sendBroadcast(playlistBroadcast);
                	}
                } else {
                	// Set up an Intent and its action
	        		Intent errorBroadcast = new Intent();
	        		// Reached with the status set by loadPlaylist, such as NOT_FOUND, STALE or
	        		// ERROR_LOADING, so receivers learn why nothing was loaded.
	        		errorBroadcast.setAction(ACTION_PREFIX +
	        									BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX);
	        		// Add a category
	        		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Add extra data with status
	        		errorBroadcast.putExtra(EXTRA_STATUS,
	        								status.name());
	        		// Add filename
	        		errorBroadcast.putExtra(EXTRA_FILENAME, filename);
	        		// Broadcast error
	        		broadcaster.sendBroadcast(errorBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set status
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            	
            	final int fileUrlsArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,
            												0);
            	
            	final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
            												0);
            	
            	final int descriptionsArrayId =
            				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
            					0);
            	
            	final int trackTypesArrayId =
            				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
            					0);
            	
            	// "".equals(null) is false, so a null filename with the flag set still yields
            	// true; savePlaylist then rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding =
            			!"".equals(filename) &&
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                								false);
            	
                // Expand existing playlist with given files.
                Playlist newPlaylist = null;
                
                // Get current playlist before continuing
                Playlist playlistToExpand = currentPlaylist;
                
                // A playlist may not have been loaded first
                if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(/*filename*/null, /*playlistId*/null);
                	return;
                }
                
            	// Kept so each later error broadcast in this request can carry the playlist ID.
            	String playlistId = playlistToExpand.id;
                
                // A cancel before expansion is reported once and ends the request here.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(/*filename*/null, /*playlistId*/
                					playlistToExpand.id);
                	return;
                } else if (playlistToExpand != null) {
                	// Get resources reference.
        			final  Resources resources = this.getResources();
        			
        			if (resources != null) {
        				// The id and title are copied from the current playlist, so the expanded
        				// result keeps the same identity.
        				expander =
        					new
        					Playlist.
        					PlaylistExpander(/*id*/
        									playlistToExpand.id,
        									/*title*/
        									playlistToExpand.title);
        				expander.path = playlistToExpand.folder;
        				if (expander != null) {
		        			// The four arrays are read from the resource IDs in the intent and
		        			// passed to addTracks in this order.
		        			final String[] urls =
		            							resources.
		        									getStringArray(fileUrlsArrayId);
		        			final String[] titles =
		    										resources.
		    										getStringArray(titlesArrayId);
		        			final String[] descriptions =
											resources.
											getStringArray(descriptionsArrayId);
		        			final String[] typeTracks =
        										resources.
        										getStringArray(trackTypesArrayId);
		        			
		        			// Get other needed values from existing playlist
		        			
			            	expander.title = playlistToExpand.title;
			                
			            	expander.author = playlistToExpand.author;
			            	expander.description = playlistToExpand.description;
			            	expander.language = playlistToExpand.language;
			            	
				            // Expand existing playlist with given files
				            newPlaylist = expander.
			            				addTracks(urls,
			            					titles,
			            					descriptions,
				            				typeTracks).
				            				build();
        				}
        			}
                }
                
                // Cancellation during addTracks or build is detected through the expander itself,
                // not through the cancelled flag.
                if (expander != null &&
                	expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(/*filename*/null, playlistId);
                	return;
                }
                
                if (newPlaylist != null) {
                	// Set status
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// Notify the audio service
                	AudioService.onPlaylistExpanded(playlistToExpand);
                    
                    if (newPlaylist != null) {
                        // Set up an Intent and its action
                		Intent playlistBroadcast = new Intent();
                		playlistBroadcast.setAction(ACTION_PREFIX +
                									BROADCAST_PLAYLIST_EXPANDED_SUFFIX);
                		// Add a category
                		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Save current playlist
                		Audio41015_PlaylistManager.setCurrentPlaylist(newPlaylist);
                		// Add playlist ID
                		playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                								newPlaylist.id);
                		// Broadcast expanded playlist
                		broadcaster.sendBroadcast(playlistBroadcast);
                	}
                    
                    // The save runs in this same request on the worker thread, so status moves
                    // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                    	// Try to save the new expanded playlist.
                    	// The "savePlaylist" method will set its own status
                    	// automatically; we don't need to set it here.
                    	savePlaylist(newPlaylist, filename);
                    }
                    
                    return;
                } else {
                	// Set status
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(/*filename*/null, playlistId);
                    return;
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	// Set status
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
                // Saves whatever playlist is current; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                
            	savePlaylist(playlistToSave, filename);
            	
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            	;
            }
        }
    }
    
    /**
     * Returns the loaded playlist only when it is fresh and returns null in every other case,
     * setting the status that explains why; a cancelled load keeps the LOADING status so the
     * caller can report it as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
    	Playlist newPlaylist = null;
    	
    	// Load and create a new playlist from file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// The time is taken before loading, so the age is measured from the start of the
	        	// request.
	        	long now = System.currentTimeMillis();
	        	
        		loader.load(
        					this,
        					filename);
        		
        		if (loader.isCancelled() ||
                	loader.hasFailed())
                {
                	if (loader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return newPlaylist;
                }
        		
        		// Check whether playlist is stale
        		long age = now - loader.timestamp;
        		if (maxAgeMilliSecs > 0 &&
        			(age < 0 || age > maxAgeMilliSecs)) {
        			setStatus(PlaylistStatus.STALE);
        		} else {
        			// Playlist is current, so load it into memory
	        		newPlaylist = loader.getPlaylist(this);
	        		
	        		// Set status
	            	setStatus(PlaylistStatus.FRESH);
	            	
	            	// Notify the audio service
	            	AudioService.onPlaylistLoaded(newPlaylist);
        		}
	        } catch (FileNotFoundException e) {
	        	// Set status, and return null (which is the default for newPlaylist)
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return newPlaylist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a completed save returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null &&
    		filename != null &&
        	!"".equals(filename))
        {
    	    try {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Replaces the loader field with one wrapping this playlist, so a cancel intent
            	// stops this save by setting its state.
            	loader = new Playlist.PlaylistLoader(playlist);
            	
            	if (loader == null) {
	    	    	return;
            	}
            	
        		loader.save(
        					this,
        					filename);
	        	
	        	// Set status
            	setStatus(PlaylistStatus.SAVED);
            	
            	// Set up an Intent and its action
        		Intent intent = new Intent();
        		intent.setAction(ACTION_PREFIX +
        									BROADCAST_PLAYLIST_SAVED_SUFFIX);
        		// Add a category
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Add filename
        		intent.putExtra(EXTRA_FILENAME, filename);
        		// Broadcast saved playlist
        		broadcaster.sendBroadcast(intent);
	        	
	            return;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
        }
        
        // Set status
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, /*playlistId*/null);
    }
    
    /**
     * Updates the field and the stored copy together; commit writes synchronously, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences preferences =
    			getSharedPreferences(NAME, 0);
    	
    	if (preferences != null) {
    		SharedPreferences.Editor ed = preferences.edit();
    		if (ed != null) {
	    		ed.putString("STATUS",
	    					status.name());
	    		ed.commit();
    		}
    	}
    }
    
    /**
     * Reads only SharedPreferences, so any component can ask without binding to the service; it
     * returns UNKNOWN when no status has been stored, and a stored string that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences =
    			context.getSharedPreferences(NAME,
    						0);
    	
    	if (preferences != null &&
    		preferences.contains("STATUS")) {
    		// The default also assigns UNKNOWN to status, but it is never used, because contains()
    		// has already confirmed the key exists.
    		String statusString = preferences.getString("STATUS",
    				(status =
    		                PlaylistStatus.UNKNOWN).name());
    		
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while the worker is in the middle of a load or an expansion request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a save is running or an expansion, which may end in a save, is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The max age of 0L disables the staleness check, so a saved playlist loads however old it is;
     * the caller still has to start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent loadIntent =
                new Intent(ACTION_LOAD,
                			/*uri*/null,
                			context,
                			Audio41015_PlaylistManager.class);
    	// Add filename
        loadIntent.putExtra(EXTRA_FILENAME,
        					filename);
        // Add max age
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
        					0L);
        
        return loadIntent;
    }
    
    /**
     * Each suffix is appended to ACTION_PREFIX, so the loaded action is NAME followed by
     * ".broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX =
    				"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX =
    				"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX =
    				"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX =
				"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR_SUFFIX =
    				"broadcast.ERROR";
    
    /**
     * Sends the current status field, so every caller sets the status first; the filename and
     * playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		// Set up an Intent and its action
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ACTION_PREFIX +
									BROADCAST_ERROR_SUFFIX);
		// Add a category
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extra data with status
		errorBroadcast.putExtra(EXTRA_STATUS,
								status.name());
		// Add filename
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		// Add playlist ID
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlistId);
		}
		// Broadcast error
		broadcaster.sendBroadcast(errorBroadcast);
    }

	/**
	 * Exposes the prefix of every result broadcast action, so receivers can match actions sent by
	 * this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
