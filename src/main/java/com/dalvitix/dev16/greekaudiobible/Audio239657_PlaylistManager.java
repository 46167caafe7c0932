/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND builds a fuller playlist from the static current playlist plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers, and results go out as local broadcasts. CANCEL is acted on
 * early, on the main thread in onStartCommand, so it can flag the loader or expander while
 * onHandleIntent is still busy with them. LOAD has to come before EXPAND or SAVE, since both of
 * those read currentPlaylist.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239657_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT; BROADCAST_ERROR
	 * and BROADCAST_PLAYLIST_NOT_LOADED carry EXTRA_STATUS holding the status name at the moment
	 * of sending.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREF_FILENAME = "com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Holds the last value given to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance and is shared with callers of setCurrentPlaylist
	 * and getCurrentPlaylist; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
	 * loader and expander that the worker thread created.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio239657_PlaylistManager() {
		super("Audio239657_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a load or save still in
		// progress is marked STOPPED before the service goes away.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = PlaylistLoader.LoadState.STOPPED;
		}
		if (expander != null && (expander.isRunning() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoadState.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		Playlist playlist = null;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Worked case: with the default one-day limit, a file stamped 25 hours ago is 90000000
			// ms old, over 86400000, so loadPlaylist returns null with STALE and
			// BROADCAST_PLAYLIST_NOT_LOADED is sent; createLoadIntent passes 0, which turns the
			// age check off.
			long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMS);
				// An expander left from an earlier EXPAND that was cancelled also makes this load
				// report CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastError = new Intent();
					broadcastError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastError.putExtra(EXTRA_STATUS, status.name());
					broadcastError.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastError);
				} else {
					Intent broadcastResult = new Intent();
					broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastResult.putExtra(EXTRA_FILENAME, filename);
					broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastResult);
				}
			} else {
				// A null or empty filename fails at once with ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works from the playlist that a previous LOAD, EXPAND or setCurrentPlaylist left in
			// the static field; with none, it ends with ERROR_EXPANDING and an error broadcast
			// carrying neither filename nor id.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist != null) {
				final String unexpandedPlaylistId = unexpandedPlaylist.id;

				// Each resource id defaults to 0 when its extra is absent; the four arrays are
				// handed together to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A CANCEL that arrived before this point stops the expansion before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes id, title, folder, description and author from
							// the current playlist before the resource tracks are added and
							// build() is called.
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							expander.path = unexpandedPlaylist.folder;
							if (expander != null) {
								final String[] tracks = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked after build(), so a CANCEL during addTracks or build
				// wins over any playlist produced, and currentPlaylist stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				} else {
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the unexpanded playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist != null) {
							Intent broadcastResult = new Intent();
							broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastResult);
						}
						// Saving comes after the EXPANDED broadcast, so listeners hear of the
						// expansion even if the save then ends in ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {}
	}

	/**
	 * Keeps a fresh PlaylistLoader in playlistFile so a CANCEL can reach it, and returns the
	 * playlist only when the load succeeded and the file is young enough; otherwise it returns
	 * null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time the load itself takes is not
				// counted in the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null with the status left as it was; a failed one sets
				// ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMS = now - playlistFile.timestamp;
					// A maxAgeMS of 0 or less skips the check; a timestamp in the future (negative
					// age) also counts as stale.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so this catch must stay before the next
				// one to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new PlaylistLoader kept in playlistFile, so a CANCEL can mark it STOPPED;
	 * success sends BROADCAST_PLAYLIST_SAVED and returns early, while a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and BROADCAST_ERROR with
	 * the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared-preferences copy; commit() writes to storage synchronously
	 * on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences status = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = null;
		if (status != null) {
			ed = status.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the status last written by setStatus and gives UNKNOWN when nothing is stored yet;
	 * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences status_pref = cw.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (status_pref != null && status_pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(status_pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so the file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio239657_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Sends the current status field, so callers set the status first; filename and id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(error);
	}
}
