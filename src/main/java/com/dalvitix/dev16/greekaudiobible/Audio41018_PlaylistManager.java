/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the shared current playlist in a static field, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences, so the static getStatus helpers can check progress from other components. A
 * load reads a saved playlist and rejects it when it is older than the allowed age. An expand
 * rebuilds the current playlist from four string-array resources and may save it afterwards, while
 * a save writes the current playlist to a file. Cancel intents are caught in onStartCommand before
 * they are queued, and they flag the running tasks to stop.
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

public class Audio41018_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_PREFIX = Audio41018_PlaylistManager.class.getPackage().getName() + ".Audio41018.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Intent extras
	private static final String EXTRA_PREFIX = Audio41018_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Shared preferences holding the last status
	private static final String PREFS_NAME = Audio41018_PlaylistManager.class.getPackage().getName() + ".Audio41018.PlaylistManager";
	// Default maximum playlist age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// Broadcast action names
	public static final String PREFIX_BROADCAST_NAME = ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED_BROADCAST_NAME = PREFIX_BROADCAST_NAME + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_NAME = PREFIX_BROADCAST_NAME + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_NAME = PREFIX_BROADCAST_NAME + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST_NAME = PREFIX_BROADCAST_NAME + "PLAYLIST_SAVED";
	public static final String PLAYLIST_LOAD_ERROR_BROADCAST_NAME = PREFIX_BROADCAST_NAME + "ERROR";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
	 * it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also holds the save task, because savePlaylist reuses this field; onDestroy uses the SAVING
	 * status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Static, so it outlives any one service instance and is shared with the accessors above; it
	 * is replaced on each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	public Audio41018_PlaylistManager() {
		super("Audio41018_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save sits in loadTask, so it is left to finish and is not stopped when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because the IntentService queue would deliver
		// it only after the current request finished; the intent still goes to super and reaches
		// onHandleIntent as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle start intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent passes
			// 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals takes priority over the result, even over a
				// loaded playlist.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Here status is STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist, and
				// the broadcast carries it so receivers can tell these cases apart.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_NAME);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_NAME);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only by a successful load that was not
					// cancelled.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist left by an earlier load or expand, or set through
			// setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four array ids must be supplied: the default 0 is not a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a filename of "" gives false whatever the extra says; a null filename
			// passes this test, but savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts from the old playlist's id, title and folder.
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						expandTask.path = playlist.folder;
						if (expandTask != null) {
							String[] titles = r.getStringArray(titlesResId);
							String[] filesArray = r.getStringArray(filesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// The modes are copied over so the expanded playlist plays as the old one did.
							expandTask.repeatMode = playlist.repeatMode;
							expandTask.shuffleMode = playlist.shuffleMode;
							expandedPlaylist = expandTask
								.addTracks(filesArray, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
			}
			// Cancellation is checked before the null result, so a cancelled build reports
			// CANCELLED_EXPANDING and not an error.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_NAME);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving happens after the expanded broadcast and after currentPlaylist is
				// swapped, so a failed save leaves the expanded playlist in place.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long fileTimestamp;
		// The new loader is stored in loadTask before loading starts, so onStartCommand and
		// onDestroy can stop it partway through.
		Playlist.PlaylistLoader task = loadTask = new Playlist.PlaylistLoader();
		if (task != null) {
			try {
				// The clock is read before the load, so the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				task.load(this, filename);
				// A cancelled load returns null without changing the status, and onHandleIntent
				// then sets CANCELLED_LOADING.
				if (task.isCancelled() || task.hasFailed()) {
					if (task.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				fileTimestamp = task.timestamp;
				long age = now - fileTimestamp;
				// a non-positive maximum age means the saved playlist never goes stale
				if ((maxAge > 0) && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = task.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, kept apart from ERROR_LOADING for
				// other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver takes the loadTask slot, so a cancel that arrives during the save sets
			// STOPPED on it.
			Playlist.PlaylistLoader task = loadTask = new Playlist.PlaylistLoader(playlist);
			if (task == null) {
				return;
			}
			try {
				task.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_NAME);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// This return keeps a successful save away from the error status below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status stored by setStatus, so it works from any context without a service
	 * instance and gives UNKNOWN when nothing is stored; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit load request; the max age of 0 turns off the staleness check, so any
	 * saved playlist loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41018_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Shared by every failure and cancel path; the filename and playlist id extras are added only
	 * when non-null, and the current status always goes with them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOAD_ERROR_BROADCAST_NAME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
