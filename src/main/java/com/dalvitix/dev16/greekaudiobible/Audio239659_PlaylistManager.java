/*
 * Runs playlist loading, expansion and saving on the service's worker thread, one intent at a
 * time, and reports each outcome as a local broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The static currentPlaylist is the shared hand-off
 * point, because LOAD and EXPAND replace it while EXPAND and SAVE read it, so EXPAND and SAVE
 * depend on an earlier load or a setCurrentPlaylist call. CANCEL is caught in onStartCommand on
 * the main thread, so it can stop a loader or expander that the worker thread is still running.
 * Every status change is also committed to SharedPreferences, so other components can poll it
 * through getStatus and the is... helpers without a reference to the service.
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

/***********************************************************
 * This class is a helper service for managing the Playlists.
 * Loading, expanding and saving are done in the background
 * so that none of the Activities that need to work with
 * Playlists get blocked; they listen for local broadcast
 * messages to update themselves.
 */
public class Audio239659_PlaylistManager extends IntentService {

	// Tracks which actions we're performing and if they were
	// cancelled by the caller.
	private volatile boolean cancelRequested;
	/**
	 * Used for both loading and saving; it is volatile because CANCEL and onDestroy set its state
	 * from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander from the latest EXPAND; it is kept in a field so that CANCEL and onDestroy can call
	 * cancel() on it.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus; its name goes into the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Tracks the current playlist so that it's always available to any Activity.
	private static Playlist currentPlaylist;
	
	/**
	 * Lets callers set the playlist that a later EXPAND or SAVE will use without going through
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio239659.PlaylistManager.";
	}
	
	public Audio239659_PlaylistManager() {
		super("Audio239659_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any onHandleIntent, and every broadcast path uses
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written and is left running; otherwise
		// a running or pending load is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
			}
		}
		if ( builder != null && (builder.isRunning() || builder.isPending()) ) {
			builder.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping leads to onDestroy, which stops the loader and cancels the builder
				// again if they are still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one
				// day.
				final long maxAge = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty name fails before any file access; with a null name the error
				// broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loaded = loadPlaylist(filename, maxAge);
				
				// Checked after the load returns because CANCEL can arrive mid-load; any set flag
				// reports CANCELLED_LOADING even if a playlist came back, and currentPlaylist is
				// left unchanged.
				if (   cancelRequested
					|| ( loader != null && loader.isCancelled() )
					|| (builder != null && builder.isCancelled())  // just in case
					) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loaded != null) {
					if (loaded != null) {
						Intent bcast = new Intent();
						bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = loaded;
						bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
						bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					// The STATUS extra tells receivers why nothing was loaded, for example STALE
					// when the file was older than maxAge or NOT_FOUND when it was missing.
					Intent bcast = new Intent();
					bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
					bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// The blueprint supplies id, title, folder, repeat and shuffle modes, while the
				// tracks come from four string-array resources whose IDs arrive as extras, each
				// defaulting to 0.
				final Playlist blueprint = currentPlaylist;
				String blueprint_id;
				int filesRes;
				int titlesRes;
				int descriptionsRes;
				int track_typesRes;
				String saveFilename;
				final boolean needsSave;

				Playlist expanded = null;
				
				if (blueprint != null)
				{
					blueprint_id = blueprint.id;
					filesRes = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesRes = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsRes = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					track_typesRes = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so with the flag set needsSave is
					// true and savePlaylist then reports ERROR_SAVING.
					needsSave = !"".equals(saveFilename)
							&&
							intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested) {
						expanded = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, blueprint.id);
						return;
					}
					else if (blueprint != null)
					{
						Resources rez = getResources();
						if (rez != null)
						{
							// A fresh expander is made for each EXPAND and stored in the field
							// before it starts, so CANCEL can reach it.
							builder = new Playlist.PlaylistExpander(blueprint.id, blueprint.title);
							builder.path = blueprint.folder;
							if (builder != null) {

								String[] files = rez.getStringArray(filesRes);
								String[] titles = rez.getStringArray(titlesRes);
								String[] descriptions = rez.getStringArray(descriptionsRes);
								String[] track_types = rez.getStringArray(track_typesRes);
								
								builder.repeatMode = blueprint.repeatMode;
								builder.shuffleMode = blueprint.shuffleMode;

								expanded = builder.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if (builder != null && builder.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, blueprint_id);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the blueprint, not the expanded playlist, and does so
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(blueprint);
					
					if (expanded != null) {
						Intent bcast = new Intent();
						bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(bcast);
					}

					// The save runs on the same worker thread after the broadcast, so the final
					// status becomes SAVED or ERROR_SAVING instead of EXPANDED.
					if (needsSave) {
						savePlaylist(expanded, saveFilename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, blueprint_id);
				}
				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist source = currentPlaylist;
				final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
				
				savePlaylist(source, filename);
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load finished without cancellation or failure and the file
	 * is fresh enough; every other path returns null with the status set, except a cancelled load,
	 * which leaves LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try
			{
				// Taken before loading, so age is measured from the request; e.g. maxAge 86400000
				// and a timestamp 90000000 ms before now gives STALE, a future timestamp (age < 0)
				// is also STALE, and maxAge ≤ 0 skips the check.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (   !loader.isCancelled()
					&& !loader.hasFailed()
					) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(Audio239659_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * Wraps the playlist in a new loader, which also replaces the field that CANCEL stops, and
	 * writes it out. managed turns true only after save returns, so bad arguments or an
	 * IOException both end in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// do the saving
		boolean managed = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					managed = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!managed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a getStatus call from another component right
		// afterwards sees the new value.
		final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239659.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returned = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239659.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// UNKNOWN is returned when no status was ever stored; a stored name must match a
			// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
			returned = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returned;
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

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio239659_PlaylistManager.class);
		result.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any successfully read
		// file is accepted.
		result.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent bcast = new Intent();
		bcast.setAction(getActionPrefix() + "broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, while filename and playlist id are added only when
		// non-null.
		bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)    bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null) bcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcastManager.sendBroadcast(bcast);
	}
}
