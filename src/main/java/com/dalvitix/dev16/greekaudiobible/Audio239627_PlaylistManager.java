/*
 * Runs playlist work on an IntentService worker thread, one intent at a time, and reports each
 * outcome through local broadcasts. onHandleIntent picks the work by action: LOAD reads a file
 * through a Playlist.PlaylistLoader and checks how old it is, EXPAND builds a new playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist. The
 * static current playlist is shared across service instances and is replaced when a loaded or
 * expanded playlist is broadcast. Each setStatus call also writes the status to SharedPreferences,
 * so the static helpers can read progress from any context. CANCEL is acted on in onStartCommand,
 * on the calling thread, so it can reach work already running on the worker.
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

public class Audio239627_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; within this class it is replaced only just
	 * before a loaded or expanded playlist is broadcast.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent sets it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last setStatus value; the broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    public Audio239627_PlaylistManager() {
        super("Audio239627_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() { 
		// The loader is not stopped while a save is in progress, but the builder is cancelled in
		// any status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so the flags and stop calls reach a load or
			// expansion already running on the worker; the intent is still passed on and does
			// nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
    		    // One day applies only when the extra is absent; createLoadIntent passes 0, which
    		    // loadPlaylist treats as no age limit.
    		    long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLSECS);
        		if (playlistFileName == null || "".equals(playlistFileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFileName, null);
        		} else {
        			// A null result covers stale, missing and failed files; the status
        			// loadPlaylist set travels in the not-loaded broadcast.
        			Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
	            	// Cancellation outranks the result, so even a playlist that did load is
	            	// reported as an error and not made current here.
	            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	            			(playlistBuilder != null && playlistBuilder.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(playlistFileName, null);
	            	} else if (playlist != null)
	            		broadcastPlaylistLoaded(playlist, playlistFileName);
	            	else
	            		broadcastPlaylistNotLoaded(playlistFileName);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        	    final Playlist playlist = getCurrentPlaylist();
        	    if (playlist != null) {
	        	    final String playlistId = playlist.id;
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs a non-empty file name; a null name passes this test, and
	                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
	                final boolean savePlaylistAfterExpanding = !"".equals(playlistFileName) ?
	                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	                Playlist expandedPlaylist;
	                // Checked before the expansion starts; a cancel that arrives during it is seen
	                // through the builder's own flag below.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	                } else
	                	expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
	            	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(playlist);
	            		broadcastPlaylistExpanded(expandedPlaylist);
	        			// The save runs after the expanded broadcast, so the status moves on from
	        			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	        			if (savePlaylistAfterExpanding)
	        				savePlaylist(expandedPlaylist, playlistFileName);
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
        	    } else {
        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    	broadcastError(null, null);
        	    }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
	
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio239627.PlaylistManager.";
	} 	
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final long DAY_IN_MILLSECS = 86400000;
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, and a
     * cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) {
		// Stored in the field before loading, so a CANCEL or onDestroy can stop it mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
	    Playlist playlist = null;
	    if (playlistLoader != null)
	    	try {
		    	// Taken before the load, so the time spent loading is not counted as file age.
		    	final long thisTime = System.currentTimeMillis();
		        playlistLoader.load(Audio239627_PlaylistManager.this, playlistFileName);
		    	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
			    	// With the one-day default and a timestamp two hours old, the age is 7,200,000
			    	// ms, which is within 86,400,000, so the file is fresh; a timestamp later than
			    	// thisTime gives a negative age and counts as stale unless the limit is 0 or
			    	// less.
			    	final long fileAge = thisTime - playlistLoader.timestamp;
			    	final boolean isFresh = (maxAgeMilliseconds <= 0) || (fileAge >= 0 &&
			    				fileAge <= maxAgeMilliseconds);
			    	if (!isFresh)
			    		setStatus(PlaylistStatus.STALE);
			    	else {
			    		playlist = playlistLoader.getPlaylist(Audio239627_PlaylistManager.this);
			    		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
			    	}
		    	} else if (playlistLoader.hasFailed())
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    } catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    return playlist;
	}
	
	/**
	 * Copies id, title, folder, description, album and artist from the given playlist into an
	 * expander, then adds tracks from the four string arrays; returns null when no Resources are
	 * available.
	 */
	private Playlist expandPlaylist(final Playlist playlist,
			final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Resources res = getResources();
		Playlist expandedPlaylist = null;
		if (res != null) {
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			expander.path = playlist.folder;
	    	if (expander != null) {
	    		// Published before the arrays are read and the tracks added, so onStartCommand or
	    		// onDestroy can cancel a build in progress.
	    		playlistBuilder = expander;
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				expander.description = playlist.description;
				expander.album = playlist.album;
				expander.artist = playlist.artist;
				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    	}
		}
		return expandedPlaylist;
	}
	
	/**
	 * Each path ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error
	 * broadcast; a null playlist or a null or empty name goes straight to the error.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so while SAVING onDestroy leaves this writer alone, but a
			// CANCEL still marks it stopped.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(Audio239627_PlaylistManager.this, playlistFileName);
	    		setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;        
        // commit writes synchronously, so getStatus in another component sees the new value once
        // setStatus returns.
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239627.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();	
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Returns UNKNOWN until some status has been stored under this preferences name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239627.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
	}
	
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	
	/**
	 * A maximum age of 0 turns off the freshness check, so a saved file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239627_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileName) {
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before sending, so receivers that call getCurrentPlaylist see this
		// playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(Audio239627_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason set during loading, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Each identifier is omitted when null: load errors carry only the file name, and expand
	 * errors only the playlist id.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			intent.putExtra(Audio239627_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(Audio239627_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(intent);
	}	
}
