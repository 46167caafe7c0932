/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome as a local broadcast. The working playlist lives in a static field shared with the rest
 * of the app. A successful LOAD or EXPAND replaces it, and SAVE writes it to a file. Cancellation
 * arrives through onStartCommand on the main thread, which sets a flag and stops the active loader
 * or expander, and the worker checks for this once its call returns. Every status change goes to a
 * volatile field and to shared preferences, so the static helpers can read it from other
 * components.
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

public class Audio239663_PlaylistManager extends IntentService {
	/**
	 * Read by EXPAND and SAVE; replaced only after a successful LOAD or EXPAND, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread writes these fields and onStartCommand and onDestroy read them on the main
	 * thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio239663_PlaylistManager() {
		super("Audio239663_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so destroying the service stops a
		// load but not a save in progress; an expander is cancelled either way.
		if (status!=PlaylistStatus.SAVING && loader!=null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			}
		}
		if (expander!=null) {
			if (expander.isRunning() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because queued intents run one at a
		// time, so a cancel waiting behind a running load would only be seen after it finished.
		if( intent!=null && ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.CANCEL").equals(intent.getAction()) ) {
			cancelled = true;
			if(loader!=null) loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			if(expander!=null) expander.cancel();
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, and it later reaches the empty CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) return;
			
		final String action = intent.getAction();
		if( ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.LOAD").equals(action) ) {	
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
			// defaults to a maximum age of one day
			long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
			// created.
			if(filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a playlist that finished loading
			// despite a cancel is neither published nor made current.
			if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(playlist==null) {
				Intent broadcast = new Intent();
		  		broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		  		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		  		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
		  		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		  		broadcastManager.sendBroadcast(broadcast);
			}
			else {
				Intent broadcast = new Intent();
		  		broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_LOADED");
		  		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		  		// The current playlist is replaced before the broadcast goes out, so a receiver
		  		// calling getCurrentPlaylist sees the new one.
		  		currentPlaylist = playlist;
		  		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		  		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		  		broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if( ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.EXPAND").equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist srcList = currentPlaylist;
			if(srcList==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = srcList.id;
			int filesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypeIdsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpand = ( !"".equals(saveFilename) && intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
			Playlist expanded = null;
			// A cancel that arrives before expansion starts skips reading the resources entirely.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcList.id);
				return;
			}
			else if(srcList!=null) {
				Resources resources = getResources();
				if(resources!=null) {
					// Kept in the field so onStartCommand or onDestroy can cancel it while
					// addTracks is running.
					expander = new Playlist.PlaylistExpander(srcList.id, srcList.title);
					expander.path = srcList.folder;
					if(expander!=null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descrsResId);
						String[] trackTypeIds = resources.getStringArray(trackTypeIdsResId);
						expanded = expander.addTracks(files, titles, descriptions, trackTypeIds).build();
					}
				}
			}
			// Cancellation wins over a built result, so currentPlaylist keeps the unexpanded list.
			if(expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else if(expanded!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(srcList);
				if(expanded!=null) {
					Intent broadcast = new Intent();
			  		broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			  		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			  		currentPlaylist = expanded;
			  		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			  		broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs on this same worker call after the broadcast, so the stored status
				// moves on from EXPANDED to SAVED or ERROR_SAVING.
				if(saveAfterExpand) {
					savePlaylist(expanded, saveFilename);
				}
			}
			else {
				// Reached when getResources returned null, leaving expanded unset.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if( ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.SAVE").equals(action) ) {	
			setStatus(PlaylistStatus.SAVING);
			// Whatever playlist is current is saved; if none exists, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if( ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.CANCEL").equals(action) ) {
			// cancelling is handled in onStartCommand
			;
		}
     }
	
	/**
	 * Returns null on cancel, on failure, when the file is missing, on an I/O error or when the
	 * file is too old, and it sets a matching status for every case except a plain cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field so a cancel on the main thread can stop this load.
		loader = new Playlist.PlaylistLoader();

		if(loader!=null) {
			try {
				// The time is taken before loading, so age is measured from the moment the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
	
				// A cancel without a failure leaves status at LOADING, and the caller detects it
				// through loader.isCancelled.
				if(loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				else {
					// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE. A timestamp later
					// than now gives a negative age, which is also stale. A limit of 0 or less
					// skips this check.
					long age = now - loader.timestamp;
					if(maxAgeMillis > 0  && (age<0  ||  age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader kept in the field, so onDestroy can see that a save is
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader==null) {
			return;
		}

		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
	  		broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
	  		broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is up to date before the next step runs on
	 * the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager" , Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager" , Context.MODE_PRIVATE);	
		if(prefs!=null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ( status==PlaylistStatus.LOADING || 
				 status==PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ( status==PlaylistStatus.SAVING || 
				 status==PlaylistStatus.EXPANDING );
	}

	/**
	 * Builds an explicit LOAD intent for this service with an age limit of 0, so a cached playlist
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.LOAD", null, context, Audio239663_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 accepts a playlist of any age
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Sends an ERROR broadcast carrying the current status, and adds the filename and playlist id
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
  		broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.ERROR");
  		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null) {
			broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId!=null) {
			broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
  		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the shared prefix of this service's action and broadcast names, so callers can match
	 * on it.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.";
	}
}
