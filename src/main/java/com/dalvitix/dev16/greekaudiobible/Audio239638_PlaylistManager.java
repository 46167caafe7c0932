/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. The playlist from
 * the last successful load or expansion is kept in a static field, and later expand and save
 * requests read it, so a load or setCurrentPlaylist must come first. Each status change goes both
 * to a volatile field and to private shared preferences, which the static query methods read. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the worker and
 * stops the active loader or expander.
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

public class Audio239638_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across instances and outlives the service; it is replaced on each
	 * successful load or expansion and is the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Mirrors the value persisted by setStatus; onDestroy reads it to leave a save running, and
	 * error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader for the current load or save.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset in this class, so later load and expand requests
	 * handled by this instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio239638_PlaylistManager() {
		super(Audio239638_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; otherwise a loader still loading or saving is set
		// to STOPPED.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
				fileTask.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}	

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a request the
		// worker is still handling; the cancel intent is still passed on and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.STOPPED;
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				final long freshnessInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, freshnessInMillisecs);

				// Cancellation is checked after loading, so a playlist loaded just before a cancel
				// is dropped and currentPlaylist stays unchanged.
				if (cancelled
						|| (fileTask != null && fileTask.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
					} else {
						// Reached when the file was stale, not found or failed to load; the status
						// extra tells listeners which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
						broadcastManager.sendBroadcast(broadcastIntent);				
					}					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				String playlistId = null;
				// Expansion works on the static playlist from an earlier load, not on anything
				// carried by the intent.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					Resources resources;
					// All four array extras must be present, because the default of 0 names no
					// resource for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, but savePlaylist rejects it and broadcasts a save error.
					final boolean save = !"".equals(filename)	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null
							&& (resources = getResources()) != null) {
	
						// The expander starts from the current playlist's id and title and copies
						// its folder, artist, category and album, then build yields the expanded
						// playlist from the four resource arrays.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
	
						if (expander != null) {
							final String[] mp3Files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
							
							expander.path = playlistToExpand.folder;
							expander.artist = playlistToExpand.artist;
							expander.category = playlistToExpand.category;
							expander.album = playlistToExpand.album;
							
							expanded = expander.addTracks(mp3Files, titles, descriptions, trackTypesStrings).build();
						}
					}
					
					// If the expander reports cancellation, any built playlist is dropped and
					// currentPlaylist keeps the unexpanded one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion; only after
						// that is currentPlaylist swapped for the expanded one.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast on the same worker thread and
						// sends its own saved or error broadcast.
						if (save) {
							savePlaylist(expanded, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}		
					
				} else { // playlistToExpand == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and broadcasts an error if no playlist is current
				// or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the file is fresh; otherwise it returns
	 * null and leaves the reason in status. With the default one-day limit, a file stamped 25
	 * hours ago gives age 90000000 > 86400000, so STALE; a timestamp in the future gives a
	 * negative age, also STALE; a limit of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long freshnessInMillisecs) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled load that has not failed leaves status at LOADING, and
				// onHandleIntent then reports CANCELLED_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long age = now - fileTask.timestamp;
					if (freshnessInMillisecs > 0
							&& (age < 0 || age > freshnessInMillisecs)) {
						// File expired
						setStatus(PlaylistStatus.STALE);
	
					} else {
						// File still fresh
						result = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (fileTask.hasFailed()) {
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
	
	/**
	 * Any path that does not return after a successful save falls through to ERROR_SAVING and an
	 * error broadcast, including a null playlist or a null or empty filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileTask, so a later cancel or onDestroy acts on this save rather than on
			// an earlier load.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try { 
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);					
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes before returning, so the new value is stored before the caller sends its
		// broadcast.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239638.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets other components query the status without binding to the service; returns UNKNOWN until
	 * a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239638.PlaylistManager",	MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// This constructor makes the intent explicit to this service and gives it no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Listeners tell errors apart by the status extra; filename and playlist id are added only
	 * when non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static final String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio239638.PlaylistManager.";
	}
	
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extras use a different prefix from actions and broadcasts; sender and receiver must use
	 * these same constants.
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * 24 × 60 × 60 × 1000, the default freshness limit for ACTION_LOAD.
	 */
	private static final long DAY_IN_MILLISECONDS = 86400000;
}
