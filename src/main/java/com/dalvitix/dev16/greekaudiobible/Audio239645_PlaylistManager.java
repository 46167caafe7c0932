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
 * Performs several distinct actions in a background thread in order to
 * avoid freezing the main UI thread.
 * <ul>
 * <li>Load a Playlist from a local file</li>
 * <li>Expand the static (raw audio file only) track metadata contained in a
 * Playlist into full-blown AudioItems</li>
 * <li>Save a Playlist to a local file</li>
 * </ul>
 */
public class Audio239645_PlaylistManager extends IntentService {
	/**
	 * Held in a static field so the playlist survives between intents and outlives each service
	 * instance; expand reads it and load, expand and save replace or use it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status; setStatus also persists it so other components can read
	 * it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and checked by the worker thread; it is never reset,
	 * so it lasts for the life of this instance.
	 */
	private volatile boolean cancelled;

	static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public Audio239645_PlaylistManager() {
		super("Audio239645_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return  currentPlaylist;
	}

	/**
	 * Reads the last stored status of this service.
	 * @param context The context making the request
	 * @return The current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; a stored name that is not an enum
		// constant makes valueOf throw.
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				thisStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return thisStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up tasks that might be running if this service is stopped in the
	 * middle of execution.
	 */
	@Override
	public void onDestroy() {
		// Reading is stopped only when no save is in progress, because the same loader field is
		// reused for writing.
		if(PlaylistStatus.SAVING != status &&
				(null != loader && (loader.isRunning() || loader.isRunning()))) {
			// a running save is not interrupted; reading can be stopped
			loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		}
		if(null != expander && (expander.isRunning() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancels running operations: loading a playlist from disk or expanding
	 * the raw metadata for each track.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startID) {
		// Cancel is handled here on the main thread because onHandleIntent only runs after any
		// queued intent finishes, which would be too late to interrupt it.
		if(null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				}
				if(null != expander) {
					expander.cancel();
				}
				// The cancel intent still goes to super below, so it is also queued and reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startID);
	}

	/**
	 * Determines an action to perform based on the intent and performs it,
	 * broadcasting when it is finished or encounters an error.
	 * Possible actions:
	 * <li>{@link #ACTION_LOAD} = load a playlist file</li>
	 * <li>{@link #ACTION_EXPAND} = expand a playlist file</li>
	 * <li>{@link #ACTION_SAVE} = save a playlist file</li>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is one day, for example 24 * 60 * 60 * 1000 =
				// 86,400,000 ms; createLoadIntent sends 0 to skip the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24 * 60 * 60 * 1000); // 1 day
				Playlist thisPlaylist = null;
				if(null != filename && !"".equals(filename)) {
					thisPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, since a stopped loader may
					// still have produced a partial result.
					if(cancelled || 
							(null != loader && loader.isCancelled()) ||
							(null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(null != thisPlaylist) {
						if(null != thisPlaylist) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// pass the results to the Main UI
							currentPlaylist = thisPlaylist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Reached when the file was missing, stale or unreadable; the status set
						// by loadPlaylist tells receivers which.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A null or empty filename is treated as a load error without touching the
					// disk.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				// Expansion always works on the playlist left by a previous load or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
				Playlist thisPlaylist = currentPlaylist;
				String thisPlaylistId = null;
				if(null != thisPlaylist) {
					thisPlaylistId = thisPlaylist.id;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					boolean saveAfterExpanding;
					String filename;
					
					// attempt to get the parameters for expanding the playlist
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if(null != thisPlaylist) {
						Resources res = this.getResources();
						if(null != res) {
							expander = new Playlist.PlaylistExpander(thisPlaylist.id,
									thisPlaylist.title);
							expander.path = thisPlaylist.folder;
							if(null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.category = thisPlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// The expander may be cancelled from the main thread during expand(), so this
					// check comes after it and stops before any success broadcast.
					if(null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylistId);
						return;
					}
					if(null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist read from currentPlaylist before
						// expansion, not the newly built one.
						AudioService.onPlaylistExpanded(thisPlaylist);
						if(null != playlist) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// pass the results to the Main UI
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// save the playlist only after broadcasting the expanded playlist
						if(saveAfterExpanding) {
							// Saving runs on this same worker thread, so receivers of the expanded
							// broadcast may see the status move on to SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thisPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Performs the actual work of loading the requested playlist from a
	 * local file.
	 * 
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMillisecs the maximum permissible age of the playlist;
	 * 0 or less means the age is not checked
	 * @return the loaded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist thisPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				// The timestamp is taken before reading, so the time spent reading does not add to
				// the file's apparent age.
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long timeDiffMillisecs = nowMillisecs - loader.timestamp;
					// A negative difference means the file's timestamp is in the future; it is
					// treated as stale like an over-age file.
					if(0 < maxAgeMillisecs &&
							(0 > timeDiffMillisecs ||
							timeDiffMillisecs > maxAgeMillisecs)) {
						// file is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// we have a version of the file within the requested
						// max age, so we're all done.
						thisPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(thisPlaylist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Checked before IOException because FileNotFoundException is a subclass; it gets
				// its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return thisPlaylist;
	}

	private void savePlaylist(Playlist thisPlaylist, String filename) {
		if(null != thisPlaylist &&
				null != filename &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which onDestroy checks against the SAVING status so that a
			// write is not stopped.
			loader = new Playlist.PlaylistLoader(thisPlaylist);
			if(null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}

			// if we got here, there was an error
		}
		// notify listeners of the error so they can update the UI
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// store the status in shared preferences so it can be read via getStatus
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value straight away.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status. Used for all
	 * three asynchronous operations this class performs.
	 * @param filename the filename, specified for load and save operations
	 * @param playlistId the playlist id, specified only for expansion
	 * operations
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// pass the results to the Main UI
		i.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Intent createLoadIntent(Context context,
								   String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio239645_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means don't check the age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
}
