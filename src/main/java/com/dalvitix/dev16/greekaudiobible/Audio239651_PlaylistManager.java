/*
 * Runs playlist work as queued intents on a background worker: LOAD reads a stored playlist and
 * checks its age, EXPAND builds a full playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a field and in shared preferences, so other components can poll it through the static helpers.
 * Results go out as local broadcasts carrying the file name, playlist id or status. The loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever the last LOAD
 * or EXPAND produced. A CANCEL intent is handled in onStartCommand on the calling thread, so it
 * can reach a task that is already running.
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

public class Audio239651_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action below starts with this prefix, and getActionPrefix hands it out so
	 * receivers can build the same action names.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";

	/**
	 * These go through LocalBroadcastManager, so only receivers in the same process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String SHARED_PREFERENCES = "com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; LOAD uses this as the maximum age when its intent
	 * carries no max-age extra.
	 */
	private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives a single service run and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onDestroy and CANCEL stop whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcastManager;

    public Audio239651_PlaylistManager() {
        super("Audio239651_PlaylistManager");
    }

    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public void onDestroy() {
    	
    	// While saving, playlistStore holds the saver created in savePlaylist, and it is left
    	// running; only a pending or running load is stopped.
    	if(status != PlaylistStatus.SAVING && playlistStore != null) {
    		if(playlistStore.isPending() || playlistStore.isRunning()) {
    			playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
    		}
    	}
    	
    	if(playlistBuilder != null) {
    		if(playlistBuilder.isPending() || playlistBuilder.isRunning()) {
    			playlistBuilder.cancel();
    		}
    	}
    	
    	super.onDestroy();	    		
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// IntentService handles queued intents one at a time, so a CANCEL placed in the queue
    	// would wait behind the task it is meant to stop; it is acted on here instead, before it
    	// is queued.
    	if(intent != null) {
    		String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if(playlistStore != null) {
	        		playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
	        	}
	        	
	            if(playlistBuilder != null) {
	            	playlistBuilder.cancel();
	            }
	            
				stopSelf();
	        }
    	} return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
	
	        if (ACTION_LOAD.equals(action)) {
	        	
	        	setStatus(PlaylistStatus.LOADING);
	        	
	            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            // With no extra the limit is one day; an explicit 0 or a negative value turns the
	            // age check in loadPlaylist off.
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, ONE_DAY_MILLIS);
	            
	            // Failed if the file name is null or empty
	            if(fileName == null || "".equals(fileName)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
	            } else {
		            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	
		            // If loading was cancelled, report it as an error
	            	if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
	            		
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	            		
	            	} else {
	            		
	            		// If the load succeeded
		        		if(playlist != null) {
		        			
		    				if (playlist != null) {
		    					
		    					Intent broadcast = new Intent();
		    					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    					
		    					// Only a load that was not cancelled replaces the shared playlist;
		    					// the FRESH status was already set inside loadPlaylist.
		    					currentPlaylist = playlist;
		    					
		    					broadcast.putExtra(EXTRA_FILENAME, fileName);
		    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    					broadcastManager.sendBroadcast(broadcast);
		    				}	
	    				
		        		} else {
		        			
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The status tells receivers why nothing was loaded, for example
		    				// STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
		    				broadcast.putExtra(EXTRA_STATUS, status.name());
		    				broadcast.putExtra(EXTRA_FILENAME, fileName);
		    				broadcastManager.sendBroadcast(broadcast);
		        		}
	            	}
	            }
	            
	        } else if(ACTION_EXPAND.equals(action)) {
	        	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist = null;
	        	// The static field is read once so that every later step works on the same
	        	// playlist.
	        	final Playlist incompletePlaylist = currentPlaylist;
	        	String playlistId = null;
	        	
	        	if(incompletePlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	} else {
	        		playlistId = incompletePlaylist.id;
		        	// A missing extra defaults to 0, so callers must supply real ids for all four
		        	// string arrays that getStringArray reads below.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        	// Only an empty name turns saving off here; a null name passes this test and
		        	// savePlaylist then reports ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		        	// If the expansion was cancelled by the user
		        	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, incompletePlaylist.id);
	            		return;
	        			
		        	} else if(incompletePlaylist != null) {
				        	
				        	Resources res = getResources();
				        	if(res != null) {
					        	// The expander takes the id, title, folder, base URL, artist and
					        	// album from the incomplete playlist, then appends tracks from the
					        	// four parallel resource arrays.
					        	playlistBuilder = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
					        	playlistBuilder.path = incompletePlaylist.folder;
					        	if(playlistBuilder != null) {
					        		String[] files = res.getStringArray(filesResId);
					        		String[] titles = res.getStringArray(titlesResId);
					        		String[] descriptions = res.getStringArray(descriptionsResId);
					        		String[] trackTypes = res.getStringArray(trackTypesResId);
					        		
					        		playlistBuilder.baseUrl = incompletePlaylist.baseUrl;
					        		playlistBuilder.artist = incompletePlaylist.artist;
					        		playlistBuilder.album = incompletePlaylist.album;
					        		
					        		// Expand the playlist
					        		playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					        		
					        	}
				        	}
		        	}
		        	
		            // A cancel raised through playlistBuilder.cancel() during the build wins over
		            // any playlist the build returned.
		            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
		            	
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	
		            } else {
		            	
		            	// If the expansion succeeded
		        		if(playlist != null) {
		        			
		            		setStatus(PlaylistStatus.EXPANDED);
		        			
		        			// AudioService is given the incomplete playlist before the shared
		        			// field is replaced with the expanded one.
		        			AudioService.onPlaylistExpanded(incompletePlaylist);
		        			
		    				if (playlist != null) {
		    					
		    					Intent broadcast = new Intent();
		    					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    					
		    					currentPlaylist = playlist;
		    					
		    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    					broadcastManager.sendBroadcast(broadcast);
		    				}	    				
		    				
		    				// The save runs only after the EXPANDED broadcast has gone out, and
		    				// its own status then replaces EXPANDED.
		    				if(saveAfterExpanding) {
		    					savePlaylist(playlist, fileName);
		    				}
		    				
		        		} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		        		}	
		            }        	
	    		}       	
	        	
	        } else if (ACTION_SAVE.equals(action)) {
	        	
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever the last LOAD or EXPAND stored; if none is stored, or no file
	        	// name was given, savePlaylist reports ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        	
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }	
    	}
    }
    

    /**
     * Returns a playlist only when the stored data is fresh; every other outcome returns null and
     * leaves its reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// Fetch the stored playlist
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, fileName);
	            // A cancelled read returns null with status left as LOADING; a failed one sets ERROR_LOADING.
	            if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if(!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else {
		        	// Check to see if the playlist is too old
					long playlistAgeMillis = currentTimeMillis - playlistStore.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp two days old, the age
					// is 172,800,000 and the playlist is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if(maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist from the stored data
						playlist = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }
    
    
    /**
     * Reports success with SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean success = false;
    	
    	if(playlist != null && fileName != null && !"".equals(fileName)) {    			
	    	setStatus(PlaylistStatus.SAVING);
    	    		
			try {
				// Replacing playlistStore with the saver lets onDestroy recognise it and leave it
				// running while status is SAVING.
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if(playlistStore == null) {
					return;
				} else {

					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} catch (IOException e) {
				e.printStackTrace();
            }    
		}
    	
    	if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}	
    }

        
	/**
	 * The field feeds the status extra of the broadcasts, while the preference copy serves the
	 * static getStatus, which has no service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so a getStatus call made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
	 * to its constant, and setStatus only ever writes constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = caller.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	
	static boolean isExpanding(ContextWrapper caller) {
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Lets callers see, before starting one, whether a load or expansion is already under way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus playlistStatus = getStatus(caller);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus playlistStatus = getStatus(caller);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * The max age is set to 0, which turns off the staleness check, so a stored playlist loads
	 * however old it is.
	 */
	static Intent createLoadIntent(Context caller, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, caller, Audio239651_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return loadIntent;
	}
	
    
	/**
	 * The current status goes with the error so receivers can tell which step failed; the file
	 * name and playlist id are added only when they are known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) { broadcast.putExtra(EXTRA_FILENAME, fileName); }
		if(playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcast);
	}
}
