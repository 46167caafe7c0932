/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). LOAD
 * reads a stored playlist through Playlist.PlaylistLoader and judges its age. EXPAND builds a
 * fuller playlist from four string-array resources through Playlist.PlaylistExpander and can save
 * it afterwards. SAVE writes the current playlist. All three share the static currentPlaylist:
 * LOAD and EXPAND replace it on success and SAVE reads it. Each status change is copied into
 * SharedPreferences, where the static getStatus helpers read it, and a CANCEL intent is acted on
 * in onStartCommand on the main thread so it can stop work already running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41025_PlaylistManager extends IntentService {

	/**
	 * Shared across the process. A successful LOAD or EXPAND sets it, as does setCurrentPlaylist,
	 * and EXPAND and SAVE read it. It is not persisted, so it stays null until one of those runs
	 * in this process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Last value given to setStatus. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread. ERROR and PLAYLIST_NOT_LOADED
	 * broadcasts also send it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	/**
	 * Only a CANCEL in onStartCommand sets this, and it is never reset, so it stays true for the
	 * rest of this service instance. LOAD and EXPAND check it after their work.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Loader for the current load or save, replaced by every loadPlaylist and savePlaylist call.
	 * It is kept in a field so that CANCEL or onDestroy on the main thread can set its state to
	 * STOPPED.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage = null;
	/**
	 * Expander for the current EXPAND, kept so that CANCEL or onDestroy on the main thread can
	 * call cancel on it.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Common prefix of every action.* request and broadcast.* result. With its trailing dot
	 * removed, it also names the SharedPreferences file that holds the status.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.";
	}

	public Audio41025_PlaylistManager() {
		super("Audio41025_PlaylistManager");
	}
	
	/**
	 * Installs a playlist that a later EXPAND or SAVE in this process will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio41025_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio41025_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast sent from onHandleIntent can
		// use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load or save is set to STOPPED when the service ends, except while status is
		// SAVING, when the loader is left as it is.
		if (status != PlaylistStatus.SAVING && playlistStorage != null &&
				(playlistStorage.isLoading() || playlistStorage.isSaving())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		}
		// An expansion still running is asked to cancel so that it does not go on after the
		// service is destroyed.
		if (playlistBuilder != null &&
				(playlistBuilder.isRunning() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives. onHandleIntent would only see it after every request queued before
            // it had finished. The flags are set on the objects the worker thread is using, and
            // then stopSelf ends the service.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    			// Cancel parsing
    			cancelled = true;
    			if (playlistStorage != null) {
    				playlistStorage.state = Playlist.PlaylistLoader.LoadState.STOPPED;
    			}
    			if (playlistBuilder != null) {
    				playlistBuilder.cancel();
    			}
    			stopSelf();
            }
        }
		// The base class still queues every intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handle the load, expand and save requests.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
    			// Try to load the playlist.
            	setStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
    			// If the extra is absent, the max age defaults to 86400000. A value of 0 or less
    			// turns off the age check in loadPlaylist.
    			long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			Playlist playlist = null;
    		
    			// A null or empty filename fails at once with ERROR_LOADING. The ERROR broadcast
    			// then has no FILENAME extra when the name was null.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
				// It returns a playlist only on the path that sets FRESH.
				playlist = loadPlaylist(filename, maxAgeMillis);
    			
				// This check comes after the load, so a cancel that arrived during the load
				// overrides any result, even a playlist that was read successfully.
				if (cancelled // Stop if this service has been cancelled.
						|| ((playlistStorage != null && playlistStorage.isCancelled()) // User can cancel at any time.
								|| (playlistBuilder != null && playlistBuilder.isCancelled())) // User can cancel at any time.
				) {
					// Cancel this sequence.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	    			
				// If the playlist was loaded,
				if (playlist != null) {
					// Set it to the current playlist and
					if (playlist != null) {
						Intent intent_loaded = new Intent();
						intent_loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist becomes the shared current one before the broadcast goes
						// out, so receivers can fetch it with getCurrentPlaylist.
						Audio41025_PlaylistManager.currentPlaylist = playlist;
						intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
						intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	    			
    		            // Broadcast successful loading of the playlist.
    		    		broadcastManager.sendBroadcast(intent_loaded);
					}
					return;
				} else {
    				// If the playlist is old or not available,
    				// Broadcast the fact that the playlist must be built.
    				Intent intent_loaded = new Intent();
    				// The STATUS extra carries whatever status loadPlaylist left, such as STALE
    				// for an old file or NOT_FOUND for a missing one, so receivers can tell the
    				// cases apart.
    				intent_loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    				intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
    				
    				intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
    				intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
    				
    	            // Broadcast that the playlist was not loaded.
    	    		broadcastManager.sendBroadcast(intent_loaded);
    				return;
				}
    		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// EXPAND works on the shared currentPlaylist. If there is none, it ends in the
    			// outer else with ERROR_EXPANDING and an ERROR broadcast carrying only STATUS.
    			Playlist playlistFromFile = currentPlaylist;
    			String playlistId = null;

    			Playlist expandedPlaylist = null;
    			if (playlistFromFile != null) {
    				playlistId = playlistFromFile.id;
	    			// Each resource id defaults to 0 when its extra is absent.
	    			int titlesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			int filesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
	    			String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
	    			
	    			boolean saveChanges = false;
	    			// A null filename also passes this test. savePlaylist then rejects it with
	    			// ERROR_SAVING and an ERROR broadcast.
	    			if (!"".equals(filename)) {
	    				saveChanges = intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			}
	    			
	    			// A cancel received before this point skips the build entirely.
	    			if (cancelled) {
    					// Cancel this sequence.
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistFromFile.id);
						return;
	    			} else if (playlistFromFile != null) {
		    			Resources resources = this.getResources();
		    			if (resources != null) {
	    			    	// The expander starts from the stored playlist's id, title, folder,
	    			    	// description, author and language, and takes its tracks from the four
	    			    	// resource arrays.
	    			    	playlistBuilder = new Playlist.PlaylistExpander(playlistFromFile.id, playlistFromFile.title);
	    			    	playlistBuilder.path = playlistFromFile.folder;
	    					if (playlistBuilder != null) {
	    						String[] files = resources.getStringArray(filesResId);
	    						String[] titles = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descriptionsResId);
	    						String[] trackTypes = resources.getStringArray(trackTypesResId);
	    						playlistBuilder.description = playlistFromFile.description;
	    						playlistBuilder.author = playlistFromFile.author;
	    						playlistBuilder.language = playlistFromFile.language;
	    						// addTracks and build run on this worker thread, so a CANCEL can
	    						// only reach them through the playlistBuilder field.
	    						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
		    			}
	    			}

					// This is checked again after the build, because a cancel may have arrived
					// while addTracks or build was running.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
    					// Cancel this sequence.
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

	    			if (expandedPlaylist != null) {
	   	            	setStatus(PlaylistStatus.EXPANDED);    	            	

		            	// AudioService.onPlaylistExpanded receives the playlist as it was read
		            	// from file; currentPlaylist is replaced by the expanded one just below.
		            	AudioService.onPlaylistExpanded(playlistFromFile);
		            	
						if (expandedPlaylist != null) {
							Intent intent_loaded = new Intent();
							intent_loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio41025_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        	    			
		        		    // Broadcast successful expansion of the playlist.
		        		    broadcastManager.sendBroadcast(intent_loaded);
						}
	    	            
	    	            // Saving happens only after the EXPANDED broadcast, so the status moves
	    	            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	    	            if (saveChanges) {
	    	            	savePlaylist(expandedPlaylist, filename);
	    	            }
	    			} else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);    	            	

		            	broadcastError(null, playlistId);
	    			}
    			} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);    	            	

	            	broadcastError(null, null);
    			}
    		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    			// Saves whatever currentPlaylist holds. A null playlist or a null or empty
    			// filename ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
    		
	            savePlaylist(Audio41025_PlaylistManager.currentPlaylist, filename);
    		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    			// Cancelling is handled in onStartCommand.
            }
        }
    }

	/**
	 * Reads the file through a new loader and keeps the result only if it is new enough. The age
	 * is timeNow minus the loader's timestamp. With maxAgeMillis 1000, a file stamped 1500 ms ago
	 * gives 1500 > 1000, which is STALE; a timestamp in the future gives a negative age, which is
	 * also STALE. A maxAgeMillis of 0, as createLoadIntent sends, accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is read before the load starts, so the age is measured from the start
				// of this request.
				long timeNow = System.currentTimeMillis();
				
            	playlistStorage.load(this, filename);
            	if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) { // User can cancel at any time.
					long timeModifiedDiff = (timeNow - playlistStorage.timestamp);
            		if (maxAgeMillis > 0 && (timeModifiedDiff < 0 || timeModifiedDiff > maxAgeMillis)) {
            			// The saved playlist is too old.
    					this.setStatus(PlaylistStatus.STALE);
    				} else {
						// Load the playlist
    					playlist = playlistStorage.getPlaylist(this);
    					this.setStatus(PlaylistStatus.FRESH);
    					
    					// AudioService is notified only on the FRESH path.
    					AudioService.onPlaylistLoaded(playlist);
    				}
            	} else if (playlistStorage.hasFailed()) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            	}
			} catch (FileNotFoundException e) {
				// The file didn't exist. 
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader stored in playlistStorage, so that CANCEL can reach it,
	 * and then writes the file. Success sends PLAYLIST_SAVED with the filename; an IOException
	 * sends ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set here too because EXPAND calls this right after setting EXPANDED. onDestroy
		// checks for SAVING and then leaves this loader's state unchanged.
		setStatus(PlaylistStatus.SAVING);
		
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) {
			return;
		}
		
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent_loaded = new Intent();
			intent_loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
			
			intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        	    			
		    // Broadcast successful saving of the playlist.
		    broadcastManager.sendBroadcast(intent_loaded);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**	
	 * Set the playlist status.
	 * @param newStatus
	 */
	private void setStatus (PlaylistStatus newStatus) {				
		// Keeps the status in memory and also in the preferences file. commit writes
		// synchronously, so getStatus called from another component sees the new value once this
		// returns.
		status = newStatus;
		
		// The substring drops the last character of the prefix, its trailing dot, to form the
		// preferences file name.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**	
	 * Read the saved playlist status.
	 * @param context
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status is stored. Enum.valueOf throws IllegalArgumentException
		// if the stored string matches no constant.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}
	
	/**	
	 * Check if already expanding.
	 * @param context
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, so it needs no service instance. A status left at
		// EXPANDING when a process ended is still reported until the next setStatus.
		PlaylistStatus playlistStatus = getStatus(context);
		
		boolean blnExpanding = false;
		
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			// The playlist is already building
			blnExpanding = true;
		}
		
		return blnExpanding;
	}
	
	/**	
	 * Check if already loading or expanding.
	 * @param context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// True for LOADING or EXPANDING, read from the persisted status.
		PlaylistStatus playlistStatus = getStatus(context);
		
		boolean blnLoading = false;
		
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			// The playlist is already building
			blnLoading = true;
		}
		
		return blnLoading;
	}
	
	/**	
	 * Check if already saving or expanding.
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// True for SAVING or EXPANDING, read from the persisted status.
		PlaylistStatus playlistStatus = getStatus(context);
		
		boolean blnSaving = false;
		
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			// The playlist is already building
			blnSaving = true;
		}
		
		return blnSaving;
	}
	
	/**
	 * Create an intent to load the playlist from the given file.
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio41025_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Broadcast errors so that failure cases can be handled.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast unsuccessful handling of the playlist.
	    Intent intent_loaded = new Intent();
		intent_loaded.setAction(getActionPrefix() + "broadcast.ERROR");
		intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Every ERROR broadcast carries the current status. FILENAME and PLAYLIST_ID are added
		// only when non-null, so receivers must treat them as optional.
		intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent_loaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent_loaded);
	}
}
