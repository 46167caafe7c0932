/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. A load reads a named playlist file, checks its
 * age against a limit, and on success makes it the shared static current playlist. An expand
 * rebuilds that current playlist from four string-array resources and can then save it, while a
 * save writes the current playlist to a file. Every step records its status both in a field and in
 * private shared preferences, which the static helpers read back. A cancel request is seen on the
 * main thread before it is queued, so it can stop work that is already running.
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
public class Audio41035_PlaylistManager extends IntentService {

	/**
	 * Action names and broadcast action names are built from this prefix; the extra keys below are
	 * spelled out in full instead.
	 */
	public static String getPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String EXTRA_FILES_RES_ID =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * the load path uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the name of a PlaylistStatus constant in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS =
			"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";

	/**
	 * Points to the loader from the latest load or save. It is volatile because the main thread
	 * reads it in onStartCommand and onDestroy while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Only a cancel request sets this, and nothing in this class clears it. Later load and expand
	 * requests in the same service instance therefore report cancellation.
	 */
	private volatile boolean cancelled;

	// Current playlist is here
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which the framework runs before any command reaches this service, so
	 * the broadcasts can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus for this instance; other components read the
	 * persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio41035_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio41035_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio41035_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio41035_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish; only an unfinished load, or a save begun
		// under another status, is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					// Abort the unfinished load or save
					playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isRunning()) {
				// Abort the unfinished expansion
				playlistBuilder.cancel();
			}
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
					playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				this.stopSelf(); // IntentService
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call stopSelf().
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename fails at once without touching the loader, and the
				// error broadcast then carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation is checked after loading, so a playlist read before the cancel
				// arrived is still thrown away.
				if (cancelled || playlistFile != null && playlistFile.isCancelled()
						|| playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Intent [Manager] broadcasting [Loaded] status [Playlist];

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}

				// Reached with the status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, which the receiver gets through EXTRA_STATUS.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before any work so that every later error broadcast can name
				// the playlist.
				final String playlistId = current.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; if the flag is set, savePlaylist then rejects
				// it with ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPl;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					expandedPl = null;
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources resources = this.getResources();

					if (resources != null) {
						// The expander starts from the current playlist's id, title, folder,
						// category and description, then receives the four resource arrays
						// together through addTracks.
						this.playlistBuilder =
								new Playlist.PlaylistExpander(current.id, current.title);
						this.playlistBuilder.path = current.folder;

						if (this.playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistBuilder.title = current.title;
							playlistBuilder.category = current.category;
							playlistBuilder.description = current.description;

							expandedPl = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
									.build();
						} else {
							expandedPl = null;
						}
					} else {
						expandedPl = null;
					}
				} else {
					expandedPl = null;
				}

				// A cancel that stops the expander during the build outranks any result it
				// returned.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {

					if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the playlist the expansion started from, and the built
						// result replaces the current playlist below.
						AudioService.onPlaylistExpanded(current);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					// Intent [Manager] broadcasting [Expanded] status [Playlist];
					if (expandedPl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPl);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so receivers see EXPANDED first;
					// savePlaylist then moves the status to SAVING and SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPl, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A save always writes the shared current playlist; if none exists, savePlaylist
				// reports ERROR_SAVING.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and the file is fresh; otherwise it
	 * returns null and leaves a status explaining why. The new loader goes into the field so that
	 * cancel and onDestroy can stop it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {

			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long fileAge = now - playlistFile.timestamp;

					// With a one-day limit of 86400000 and a file stamped two days ago, fileAge is
					// 172800000 and the status is STALE. A timestamp in the future gives a
					// negative age and is also stale. A limit of 0 skips the check.
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in a new loader replaces the field, but onDestroy skips stopping
		// it while the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is persisted as the constant's name. commit writes synchronously on the calling
	 * thread, so the value is stored before the next step begins.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences pm = this.getSharedPreferences(
				"com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager", MODE_PRIVATE);

		if (pm != null) {
			SharedPreferences.Editor e = pm.edit();

			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Reads the status from another context without a running service, returning UNKNOWN when
	 * nothing has been stored. The stored name must match a PlaylistStatus constant, or valueOf
	 * throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pm = wrapper.getSharedPreferences(
				"com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager", Context.MODE_PRIVATE);

		if (pm != null && pm.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The zero maximum age turns off the staleness check, so a request built here loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio41035_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Reports whichever status the field holds, so every caller sets the failure status first; the
	 * filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
