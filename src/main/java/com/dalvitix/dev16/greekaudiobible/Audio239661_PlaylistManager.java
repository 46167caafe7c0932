/*
 * Runs playlist requests one at a time on a background worker thread: it loads a saved playlist
 * file, expands the current playlist with tracks from string-array resources, and saves the
 * current playlist to a file. Each request arrives as an intent whose action is LOAD, EXPAND, SAVE
 * or CANCEL, and each result goes out as a local broadcast carrying status, filename or playlist
 * id extras. A playlist produced by a successful load or expand is kept in a static field, which
 * EXPAND uses as its source and SAVE writes out, so both need a prior load or a call to
 * setCurrentPlaylist. Every status change is also written to shared preferences so other code can
 * query progress through getStatus. CANCEL is caught in onStartCommand on the main thread so it
 * can stop a loader or expander that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239661_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Holds the single "STATUS" key, which setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
 	private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * The four resource-id extras name string arrays; an absent extra is read as 0, which names no
	 * resource, so EXPAND callers must supply all four.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This flag is honoured only when the filename extra is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Playlist most recently loaded or expanded
	 */
	private static Playlist currentPlaylist;
	/**
	 * The playlist is held in a static field, so it outlives a service instance that stops between
	 * requests.
	 */
	static void setCurrentPlaylist(final Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// current request
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onHandleIntent assigns them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this flag it stays set until this instance is destroyed.
	 */
	private volatile boolean cancelled;

	public Audio239661_PlaylistManager() {
		super("Audio239661_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still working is stopped, except while the status is SAVING, which lets a save
		// in progress run to completion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		if (expander != null && (expander.isRunning() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the cancel action right away, before any queued request runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for cancel
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is raised before the workers are stopped, so onHandleIntent sees the
				// cancellation as soon as the blocked load or expand returns.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				if (expander != null)
					expander.cancel();
				// Stopping the IntentService also discards any requests still waiting in its
				// queue.
				stopSelf();
			}
		}

		// super queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf would throw on text that is not a
	 * constant name, but setStatus only ever stores names.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last request of any instance,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so that getStatus reports it while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist requestedPlaylist = loadPlaylistFile(filename, maxAgeMs);
					// Cancellation is checked after the load returns because onStartCommand may
					// have stopped the loader in the middle of reading; an expander left over from
					// an earlier EXPAND in this same instance also counts.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means loadPlaylistFile has already set STALE, NOT_FOUND or
						// ERROR_LOADING, and that status travels in the NOT_LOADED broadcast.
						if (requestedPlaylist != null) {
							if (requestedPlaylist != null) {
								// Broadcast success
								Intent responseIntent = new Intent();
								responseIntent.setAction(Audio239661_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, so a failed or
								// stale load keeps the previous one.
								currentPlaylist = requestedPlaylist;
								responseIntent.putExtra(Audio239661_PlaylistManager.EXTRA_FILENAME, filename);
								responseIntent.putExtra(Audio239661_PlaylistManager.EXTRA_PLAYLIST_ID, requestedPlaylist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						} else {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audio239661_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra(Audio239661_PlaylistManager.EXTRA_STATUS, status.name());
							responseIntent.putExtra(Audio239661_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole request works on the same source.
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String currentPlaylistId = source.id;
					Playlist expandedPlaylist = null;
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A request that is already cancelled returns before building anything and
					// leaves currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before the tracks are added, so
							// a CANCEL that arrives during addTracks can reach it.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);
								// The expander is constructed with only an id and a title, so the
								// folder and description are copied over from the source.
								expander.path = source.folder;
								expander.description = source.description;
								expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Cancellation takes priority over a built result: the expanded playlist is
					// discarded and the source remains current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set before the broadcast; a save that follows then
						// overwrites it with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						if (expandedPlaylist != null) {
							// Broadcast success
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audio239661_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(Audio239661_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// The save runs on the same worker thread, so the next queued request
						// waits until it finishes.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No playlist has been loaded or set, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist sees null and reports ERROR_SAVING.
				savePlaylist(Audio239661_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
	 * is young enough; otherwise it returns null with the reason stored in status.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMs) {
		Playlist result = null;
		// The loader is kept in the field so that onStartCommand and onDestroy can stop it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment the request starts, before the load. For
				// example, with a 86400000 ms limit and a saved timestamp 90000000 ms earlier, age
				// exceeds the limit and the result is STALE.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail changes no status here; the caller's
				// cancellation check handles it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp;
					// A limit of zero or less accepts any age, and a negative age, meaning a
					// timestamp later than now, counts as stale.
					if (maxAgeMs <= 0 || !(age < 0 || age > maxAgeMs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist source, final String filename) {
		// A null source or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (source != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(source);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_SAVED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(responseIntent);
					// The return skips the error path below, which runs only after an IOException
					// or failed preconditions.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference always change together; commit writes synchronously, so
	 * the new value is stored before any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Audio239661_PlaylistManager.ACTION_LOAD, null,
			context, Audio239661_PlaylistManager.class);
		result.putExtra(Audio239661_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
		result.putExtra(Audio239661_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * The status extra comes from the current field, so callers set the status before calling
	 * this; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(responseIntent);
	}
}
