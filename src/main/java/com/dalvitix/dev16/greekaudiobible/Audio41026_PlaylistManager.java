/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load job reads a playlist
 * file and accepts it only if it is recent enough. An expand job builds a larger playlist from
 * four string-array resources. A save job writes the current playlist to a file. The result is
 * kept in the static currentPlaylist, which later service instances share, and is announced
 * through local broadcasts whose extras carry the filename, playlist id or status name. Each
 * status change is also committed to shared preferences, so the static query helpers work without
 * a running service.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio41026_PlaylistManager extends IntentService {
	/**
	 * Serves both as the shared preferences file name and as the prefix of every action and
	 * broadcast name; for example, ACTION_LOAD is PREFS followed by ".action.LOAD".
	 */
	public static final String PREFS = "com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager";
	public static final String _ACTION = ".action";
	public static final String _Broadcast = ".broadcast";
	public static final String ACTION_LOAD = PREFS + _ACTION + ".LOAD";
	public static final String ACTION_EXPAND = PREFS + _ACTION + ".EXPAND";
	public static final String ACTION_CANCEL = PREFS + _ACTION + ".CANCEL";
	public static final String ACTION_SAVE = PREFS + _ACTION + ".SAVE";
	
	/**
	 * Extra keys use their own prefix, not PREFS, so receivers must use these constants rather
	 * than building keys from PREFS.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager";
	public static final String _EXTRA = ".extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + _EXTRA + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + _EXTRA + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + _EXTRA + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + _EXTRA + ".STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + _EXTRA + ".SAVE_AFTER_EXPANDING";
	
	// Resource IDs
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + _EXTRA + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + _EXTRA + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + _EXTRA + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + _EXTRA + ".TRACK_TYPES_RES_ID";
	
	private static final String _BROADCAST = PREFS + _Broadcast;
	public static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = _BROADCAST + ".ERROR";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Being static, the playlist outlives each service instance, so an expand or save request
	 * handled after the service has stopped and restarted still sees the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Audio41026_PlaylistManager() {
		super("Audio41026_PlaylistManager");
	}
	
	/**
	 * Package-level access lets other classes seed or read the playlist that expand and save work
	 * on.
	 */
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before the first intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is stopped by setting its state directly, except while saving, so that
		// a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING
				// Cancel the loader if it's active
				&& loader != null
				&& (loader.isRunning() || loader.isRunning())) {
			loader.state = LoadState.STOPPED;
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			// Cancel the expander if it's active
			 if (expander.isRunning() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here, on the main thread, because onHandleIntent would only
			// see it after the current job returns. The cancelled flag stays set for the rest of
			// this instance's life, so later load or expand requests in the same instance also
			// report cancellation.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the loader or expander
				cancelled = true;
				if (loader != null) {loader.state = LoadState.STOPPED;}
				if (expander != null) {expander.cancel();}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Get the playlist filename parameter
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day, 86,400,000 ms. A value of 0 or less accepts
				// a file of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist loadedPlaylist;
				// Load the playlist and check that it is not older than the maximum age
				if (filename == null || "".equals(filename)) {
					// When the filename is null, broadcastError leaves out the filename extra, so
					// the error carries only the status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading returns, so it wins even over a playlist
				// that loaded successfully. In that case nothing is broadcast as loaded and
				// currentPlaylist keeps its old value.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Cancelled during loading or expanding
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Was the playlist loaded successfully?
				else if (loadedPlaylist != null) {
						//Broadcast playlist id and status
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success; loadPlaylist has
							// already set the status to FRESH.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
				}
				else {
					// Failed to load the playlist.
					//Broadcast filename and status
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING, as set in loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with the string-array resources
				// given in the intent
				setStatus(PlaylistStatus.EXPANDING);
				Playlist audioPlaylist = null;
				// The shared playlist is read once, so the whole expansion works on the same
				// instance.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String id = playlistToExpand.id;
					
					// Get resources to populate the expanded playlist
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get the playlist filename and whether after expanding we
					// should save it
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag and a filename that is not empty. A
					// null filename passes this test but is rejected later by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Resources res = getResources();
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null && res != null) {
						// The expander is stored in the field so that onStartCommand and onDestroy
						// can cancel it while addTracks runs.
						expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							// Get the resources
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							// Set the expander properties
							expander.title = playlistToExpand.title;
							expander.path = playlistToExpand.folder;
							expander.description = playlistToExpand.description;
							// Expand the playlist
							Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
							audioPlaylist = expandedPlaylist;
						}
					}
					// Did the expander complete successfully?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (audioPlaylist != null) {
						//Broadcast playlist id and status
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (audioPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the shared one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = audioPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, audioPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
				    	}
						// After expanding the playlist, should it be saved as an
						// expanded playlist?
						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING, and sends a second broadcast.
							savePlaylist(audioPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is recent enough. Otherwise it returns null
	 * and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or unchanged after a
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
        	try {
        		// The time is taken before loading, so the time spent loading does not count
        		// toward the file's age.
        		final long currentTime = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			if (loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
        			return null;
        		}
        		// Check the age of the file
        		final long lastModifiedMillisAgo = currentTime - loader.timestamp;
        		// Example: with a maxAgeMillis of 86,400,000 and a file timestamp two hours old,
        		// lastModifiedMillisAgo is 7,200,000, so the playlist is FRESH. A timestamp in the
        		// future gives a negative age and is STALE unless maxAgeMillis is 0 or less.
        		if (maxAgeMillis <= 0 || (lastModifiedMillisAgo >= 0 && lastModifiedMillisAgo <= maxAgeMillis)) {
        			playlist = loader.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(playlist);
        		} else {
        			// File is too old, or its timestamp lies in the future
        			setStatus(PlaylistStatus.STALE);
        		}
			} catch (FileNotFoundException e) {
				// Could not find the file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading the playlist
				e.printStackTrace();
				// FileNotFoundException is a subclass of IOException and is caught first, so only
				// other I/O failures end up here.
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
        }
		return playlist;
    }

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING before touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means onDestroy finds this loader while the status is SAVING
		// and leaves it running.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {return;}
		try {
			loader.save(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast the success
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}
	
	/**
	 * The field feeds broadcastError and onDestroy. The committed copy is what getStatus reads in
	 * other components, and commit writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Report the status to Shared Preferences
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been committed. The status name stored by setStatus is
	 * turned back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Treats both LOADING and EXPANDING as busy states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Treats both SAVING and EXPANDING as busy states.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent that loads the given playlist file without checking
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so any file
		// timestamp is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41026_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the status before calling this. A
		// null filename or id leaves that extra out.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {broadcastIntent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ name starts with this prefix.
		return PREFS + '.';
	}

}
