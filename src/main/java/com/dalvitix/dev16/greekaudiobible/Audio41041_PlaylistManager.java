/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on its worker thread and reporting each outcome through local broadcasts. Load reads a
 * persisted playlist, rejects it as stale by age, and on success makes it the static current
 * playlist. Expand builds a new playlist from that current one plus string-array resources and can
 * chain a save; save persists whatever playlist is current. Every step records a PlaylistStatus in
 * a volatile field and in private shared preferences, so other components can query progress
 * through the static read helpers. Cancel requests are handled in onStartCommand on the main
 * thread, stopping the active loader or expander, which the worker checks after each step.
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

public class Audio41041_PlaylistManager extends IntentService {

	/**
	 * The action.* names are requests sent to this service; the broadcast.* names are results it
	 * sends back through LocalBroadcastManager.
	 */
	static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate; every result and error broadcast goes through it, so it stays local to this
	 * app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so activities and other components see the playlist set by the last successful load
	 * or expand, and so the save action can use it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio41041_PlaylistManager() {
		super("Audio41041_PlaylistManager");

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
		// Must be ready before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the running PlaylistLoader and PlaylistExpander
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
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
			// Runs on the main thread as soon as the cancel intent arrives, instead of waiting
			// behind queued work. Once set, cancelled stays true for this service instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel the running PlaylistLoader and PlaylistExpander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms); a value of 0 or less
				// turns the staleness check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Check for cancellation
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Broadcast new Playlist back to activity
				if (playlist != null) {
					if (playlist != null) {
						final Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only after the cancellation check, so a cancelled load never
						// replaces the current playlist.
						currentPlaylist = playlist; // Update Playlist used by other APIs/Activities
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(outIntent);
					}
					return;
				} else {
					// PlaylistLoader load failure
					final Intent outIntent = new Intent();
					outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set inside loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(outIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				// Copy the existing parameters to a new expanded Playlist
				final Playlist basePlaylist = currentPlaylist;
				// The base playlist is read once into a local, so the ID used in error broadcasts
				// matches the playlist being expanded.
				final String playlistId = (basePlaylist != null) ? basePlaylist.id : null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only by the extra; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;

				// Check for cancellation
				if (cancelled && basePlaylist != null) {
					// PlaylistExpander cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					// Get the application resources
					Resources r = getResources();
					if (r != null) {
						// Instantiate the PlaylistExpander
						this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						// The new expander is stored in the field before use so a cancel request
						// arriving mid-expansion can reach it.
						expander.path = basePlaylist.folder;
						if (expander != null) {
							// Expand the base playlist from app resources
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Set the playlist information on the PlaylistExpander
							expander.description = basePlaylist.description;
							expander.language = basePlaylist.language;
							// Expand the Playlist
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					// Null parent playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Check for cancellation
				if (expander != null && expander.isCancelled()) {
					// PlaylistExpander cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Reached when cancel stopped the expander during addTracks or build; the
					// result is discarded and the current playlist is kept.
					broadcastError(null, playlistId);
					return;
				}

				// Broadcast results to the activity as status EXPANDED
				if (expandedPlaylist != null) {
					// The status is set before the broadcast, so receivers that call readStatus
					// see EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist); // Audio service drops the old items; its next play loads the expanded ones
					// Broadcast the new playlist back to the activity
					if (expandedPlaylist != null) {
						final Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist; // Update Playlist used by other APIs/Activities
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(outIntent);
					}
					// Automatically persist the Playlist
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers get a second broadcast:
						// PLAYLIST_SAVED, or ERROR with ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					// PlaylistExpander expansion failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save a Playlist from either a PlaylistLoader load or expansion
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last load, expand or setCurrentPlaylist left
				// current; a null one ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel action is responded by onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist only when it is fresh; otherwise returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with status unchanged on cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Instantiate the PlaylistLoader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Current time used for the staleness check
				long timeStamp = System.currentTimeMillis();

				// Load playlist
				loader.load(this, filename);

				// Check for failure loading
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load keeps status LOADING here; the caller's cancellation check
					// sets the final status.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Check for stale persisted timestamp
				long timeAge = timeStamp - loader.timestamp;
				// Example with the default one day: a playlist saved 30 hours ago gives an age of
				// 108,000,000 ms, above 86,400,000, so it is STALE. A saved timestamp later than
				// now gives a negative age, which also counts as stale.
				if ((maxAgeMilliSecs > 0) && ((timeAge < 0) || (timeAge > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is built and handed to AudioService; a stale one never
					// replaces the audio service's playlist.
					final Playlist loadedPlaylist = loader.getPlaylist(this);
					// Success
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist); // Update Audio service to the newly-loaded playlist
					return loadedPlaylist;
				}
			} catch (FileNotFoundException x) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file reports NOT_FOUND, not a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so cancel and onDestroy act on this save rather than on
			// an earlier load.
			loader = new Playlist.PlaylistLoader(playlist); // new persistence object
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without
				// throwing.
				setStatus(PlaylistStatus.SAVED);
				final Intent outIntent = new Intent();
				outIntent.setAction(ACTION_PLAYLIST_SAVED);
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(outIntent);
				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The preferences file name is the action prefix without its trailing dot; readStatus uses
		// the same name, and commit writes at once so other components read the new value right
		// away.
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor settings = prefs.edit();
			if (settings != null) {
				settings.putString("STATUS", newStatus.name());
				settings.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written a status under this preferences name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),	ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a save or an expansion (which may end in a save) is in progress, as last recorded
	 * in preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41041_PlaylistManager.class);
		// A max age of 0 turns the staleness check off, so playlists loaded through this intent
		// are never reported STALE.
		return intent.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	/**
	 * Uses the status field as set just before the call, so callers must call setStatus first to
	 * report the right cause.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast an error carrying the current status
		final Intent outIntent = new Intent();
		outIntent.setAction(ACTION_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(outIntent);
		return;
	}
	
	/**
	 * Shared by setStatus and readStatus to form the preferences file name; the trailing dot is
	 * removed there.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.";
	}

}
