/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. Each result goes out as a local broadcast. Every status change is kept in a volatile field
 * and also written to private SharedPreferences, so other components can read it through the
 * static helpers. The static currentPlaylist is the input for EXPAND and SAVE, and broadcastLoaded
 * or broadcastExpanded replaces it. CANCEL is handled in onStartCommand on the main thread, where
 * it can stop a loader or expander that the worker thread is still running.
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

public class Audio41031_PlaylistManager extends IntentService {
	
	/**
	 * Static, so one value is shared by all instances. EXPAND and SAVE read it as the playlist to
	 * work on, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * The loader, expander, status and cancelled fields are volatile because the worker thread
	 * writes them while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy() {
		// While a save is in progress the loader is left running so the file is fully written. The
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			// don't want to interrupt the final saving of a playlist...
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	
	/**
	 * Runs on the main thread for every start, before the intent is queued. A CANCEL intent
	 * therefore takes effect here at once, without waiting for the worker thread to finish its
	 * current intent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again stops any loader or
				// expander still running.
				stopSelf();
			}
		}
	    // The superclass queues every intent for onHandleIntent, including CANCEL, which is then
	    // ignored there.
	    return super.onStartCommand(intent,flags,startId);
	}
	
	public Audio41031_PlaylistManager() {
		super("Audio41031_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Context context = this;
			if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filenameLoad = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
				// The default is one day (86400000 ms). createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				final long maxAgeMilliSeconds = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filenameLoad != null && !"".equals(filenameLoad)) {
					playlist = loadPlaylist(filenameLoad, maxAgeMilliSeconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameLoad, null);
					return;
				}
				// Cancellation is checked after the load and takes priority over any result. An
				// expander left over from an earlier EXPAND intent also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameLoad, null);
				}
				else {
					if (playlist != null) {
						broadcastLoaded(filenameLoad, playlist);
					} else {
						// Here no cancellation occurred and the playlist is null, so the status is
						// whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING. That
						// status is sent as the STATUS extra.
						broadcastNotLoaded(filenameLoad, status);				
					}
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// currentPlaylist is read only once, so the whole expansion works from a single
				// snapshot even if another thread replaces the static field.
				final Playlist protoPlaylist = currentPlaylist;
				String playlistId = null;
				if (protoPlaylist != null) {
					playlistId = protoPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each of these four ids must name a string-array resource.
				// Resources.getStringArray throws Resources.NotFoundException otherwise, and this
				// method does not catch it.
				final int filenamesResourceId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filenameSave = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
				// The save flag is read only when the filename is not empty. savePlaylist also
				// rejects a null or empty filename and reports ERROR_SAVING.
				boolean save = false;
				if (!"".equals(filenameSave)) {
					save = intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, protoPlaylist.id);
					return;
				}
				else if (protoPlaylist != null) {
					Resources res = context.getResources();
					if (res != null) {
						// The expander is kept in a field so that a CANCEL arriving in
						// onStartCommand can reach it while addTracks is running.
						expander = new Playlist.PlaylistExpander(protoPlaylist.id, protoPlaylist.title);
						expander.path = protoPlaylist.folder;
						if (expander != null) {
							String[] files = res.getStringArray(filenamesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							expander.description = protoPlaylist.description;
							expander.author = protoPlaylist.author;
							expander.language = protoPlaylist.language;
							// The four arrays are passed side by side to addTracks, and whatever
							// build returns becomes the new playlist.
							newPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				// A cancelled expander wins over a built playlist, so nothing from a cancelled run
				// becomes current.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The order is fixed: AudioService is told about the prototype playlist, then
					// broadcastExpanded makes the new playlist current. Only then does the
					// optional save run, so receivers get EXPANDED before any SAVED or error
					// broadcast.
					AudioService.onPlaylistExpanded(protoPlaylist);
					broadcastExpanded(newPlaylist);
					if (save) {
						savePlaylist(newPlaylist, filenameSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before the save starts so that onDestroy does not stop the loader
				// partway through.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist,playlistFilename);
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and its timestamp is
	 * fresh. Any other outcome returns null with a status set; a cancelled load leaves LOADING in
	 * place. Example: with maxAgeMillis 86400000 and a file saved two days earlier, age is
	 * 172800000, which exceeds the limit, so the status is STALE. A timestamp in the future gives
	 * a negative age and is also STALE. A maxAgeMillis of zero or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The current time is taken before loading, so time spent reading the file does not
			// count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Failed loads set ERROR_LOADING; cancelled and failed loads return null.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, but the playlist becomes currentPlaylist only
					// later, in broadcastLoaded.
					AudioService.onPlaylistLoaded(playlist);
				}				
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The loader field is replaced by a loader wrapping this playlist, so onDestroy and CANCEL can
	 * see it saving. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast; the filename may be null there.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastNotLoaded(String filename, PlaylistStatus status) {
		Intent intent = new Intent();
    	intent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
	    	intent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// currentPlaylist is set before the broadcast is sent, so receivers that call
	    	// getCurrentPlaylist see the new playlist.
	    	currentPlaylist = playlist;
	    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
	    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
	    	intent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	currentPlaylist = playlist;
	    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so setStatus must be called before this
	 * method. The filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
    	intent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistID != null) {
    		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    	}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so once this returns, getStatus in
	 * another component reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is read from preferences rather than the field, so the last status is still
	 * reported after this service is destroyed. If no status was ever stored, the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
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

	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.LOAD", null, context, Audio41031_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast name used in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.";
	}
}
