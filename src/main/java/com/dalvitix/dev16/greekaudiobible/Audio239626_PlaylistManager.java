/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Work intents run one at a time in onHandleIntent. Cancel is acted
 * on earlier, in onStartCommand, and reaches work already running through the volatile loader,
 * expander and cancelled fields. The static currentPlaylist is shared with other classes: loading
 * and expanding replace it, and saving writes it out. Each status change is also committed to
 * private shared preferences, so getStatus and its helpers can read it from any context.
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

public class Audio239626_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;					// the broadcast manager for this context
	/**
	 * Kept in step with the shared-preferences copy by setStatus; broadcasts read this field for
	 * their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// the status of this manager
	
	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;			// used to load and save the playlist
	private volatile Playlist.PlaylistExpander expander = null;		// used to expand the playlist
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239626.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.";
	private static final String SHARED_PREF_FILE = "com.dalvitix.dev16.greekaudiobible.Audio239626.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	
	// action names:
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// extras:
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds the last playlist loaded or expanded; an expand works from it and a save writes it
	 * out.
	 */
	private static Playlist currentPlaylist = null;			// the current playlist 
	
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audio239626_PlaylistManager() {
		super("Audio239626_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any pending operations:
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Once set it is never cleared, so this service instance treats every later load or expand as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, before super queues the intent, because queued intents wait
			// until the current one finishes; the queued cancel then reaches onHandleIntent and
			// does nothing.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.STOPPED; }
				if(expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after loading so that a load stopped part-way is
				// reported as cancelled and not as a result.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					broadcastLoadedStatus(playlist, filename);
				} else {
					// A null playlist leaves the reason in status, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers get it from EXTRA_STATUS.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static is copied into a local so the whole expand uses one playlist even if
				// the static changes meanwhile.
				final Playlist thisPlaylist = currentPlaylist;   // we'll use the current playlist to do the expand
				if(thisPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = thisPlaylist.id;
				// All four resource ids must be supplied; the arrays are looked up by these ids,
				// and 0 is the default when an extra is missing.
				final int resFiles = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				final int resTitles = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded = null;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thisPlaylist.id);
					return;
				} else if(thisPlaylist != null) {
					// get the task ready:
					Resources res = getResources();
					if(res != null) {
						// The expander is stored in the field before it runs so that
						// onStartCommand and onDestroy can cancel it.
						expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.baseUrl);	
						expander.path = thisPlaylist.folder;
						if(expander != null) {
							final String[] files = res.getStringArray(resFiles);
							final String[] titles = res.getStringArray(resTitles);
							final String[] descriptions = res.getStringArray(resDescriptions);
							final String[] tracks = res.getStringArray(resTrackTypes);
							// The four arrays are passed in files, titles, descriptions,
							// track-types order.
							expanded = expander.addTracks(files, titles, descriptions, tracks).build();
						}
					}
				}
				
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(thisPlaylist);
					
					// notify the app:
					if(expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving happens after the expanded broadcast; a failed save sends its own
					// error broadcast.
					if(save) savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand
			}
		}
	}
	
	private void broadcastLoadedStatus(final Playlist playlist, final String filename) {
		if(playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static is set before sending, so receivers find the loaded playlist already in
			// place.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Loads the playlist from the specified filename.
	 * @param filename The filename representing a persisted playlist.
	 * @param maxAge How old can a persisted playlist be before it is considered stale 
	 * (in milliseconds)? A value of 0 or less accepts any age.
	 * @return The loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loadedPlaylist = null;
		// A new loader replaces the field each time so that a cancel reaches the load now running.
		loader = new Playlist.PlaylistLoader();
		
		// load the persisted playlist:
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load returns without a status change, so the caller's cancellation
				// check sets CANCELLED_LOADING.
				if(loader.isCancelled()) return null;
				if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
				
				long lastSaved = loader.timestamp;
				long age = now - lastSaved;
				// Example: maxAge 86,400,000 and a save 90,000,000 ms old is stale; a timestamp in
				// the future gives a negative age and is stale too.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					// the loaded playlist is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}				
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return loadedPlaylist;
	}
	
	/**
	 * Saves the playlist to the specified filename.
	 * @param playlist The playlist.
	 * @param filename The output filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null playlist, null filename or empty filename skip straight to the error path below.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) return;
			
			try {
				loader.save(this, filename);					
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here is the only way past the ERROR_SAVING broadcast below.
				return ;					
			} catch(IOException e) {
				e.printStackTrace();
			}
		}				
		
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus playlistManagerStatus) {
		status = playlistManagerStatus;
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString(SP_STATUS, playlistManagerStatus.name());
				// commit writes synchronously, so other contexts see the new status before the
				// broadcast that follows it.
				spe.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		
		if(sp != null && sp.contains(SP_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			pmStatus = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return pmStatus;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static public String getActionPrefix() { return ACTION_PREFIX; }
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio239626_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age, because loadPlaylist checks
		// staleness only when maxAge is greater than 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcasting an
		// error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
