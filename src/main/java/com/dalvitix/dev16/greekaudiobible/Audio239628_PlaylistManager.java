/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and in shared preferences, so other classes can poll the status through the static helpers. A
 * load stores its result in the static currentPlaylist. An expand needs that playlist, builds a
 * larger copy from string-array resources and replaces it. A save writes a playlist back to a
 * file. Cancel requests arrive on the main thread in onStartCommand and set flags and loader or
 * expander state, which the worker checks after each long step.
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

public class Audio239628_PlaylistManager extends IntentService
{
	// ------------------------------------ INSTANCE & STATIC VARIABLES ------------------------------------

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; its
	 * name is sent as EXTRA_STATUS in the NOT_LOADED and error broadcasts.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, so once a cancel arrives, later load or expand intents handled by
	 * this same instance also report cancellation.
	 */
	private volatile boolean
		cancelled;

	/**
	 * Holds the most recent loader, whether it was created for loading or for saving, so cancel
	 * and onDestroy can stop it by setting its state to STOPPED.
	 */
	private volatile Playlist.PlaylistLoader
		loader;

	private volatile Playlist.PlaylistExpander
		expander;

	/**
	 * Static, so it outlives this service instance and is shared with other classes through the
	 * accessors; it is replaced after each successful load and each successful expand.
	 */
	private static Playlist
		currentPlaylist;

	// ------------------------------------ STATIC CONSTANTS ------------------------------------

	private static final String
		CLASS_NAME = "PlaylistManager",
		ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239628." + CLASS_NAME + ".",
		SHARED_PREFS = "com.dalvitix.dev16.greekaudiobible.Audio239628." + CLASS_NAME,

		// Status shared preference key
		STATUS = "STATUS",

		// Broadcast actions
		BROADCAST_ERROR 			= ACTION_PREFIX + "broadcast.ERROR",
		BROADCAST_EXPANDED 			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_NOT_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_SAVED 			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",

		// Intent actions
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",

		// Extras
		EXTRA_PREFIX 					= "com.dalvitix.dev16.greekaudiobible." + CLASS_NAME + ".extra.",
		EXTRA_DESCRIPTIONS_RES_ID 		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_FILENAME 					= EXTRA_PREFIX + "FILENAME",
		EXTRA_FILES_RES_ID 				= EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS 					= EXTRA_PREFIX + "STATUS",
		EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID 		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// ------------------------------------ CONSTRUCTORS ------------------------------------

	public Audio239628_PlaylistManager()
	{
		super("Audio239628_PlaylistManager");
	}

	// ------------------------------------ ACCESSORS ------------------------------------

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// ------------------------------------ SERVICE LIFECYCLE METHODS ------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, and every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left running while the status is SAVING, so a save in progress is not
		// stopped by destruction.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;

		if (expander != null && (expander.isRunning() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
	 * earlier intent is still being handled instead of waiting behind it in the queue; the cancel
	 * intent is still queued by super and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel loading/expanding if required
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// ------------------------------------ MAIN METHODS ------------------------------------

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(
						Audio239628_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the maximum age defaults to 86400000 ms (24 hours), while
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long MAX_AGE = intent.getLongExtra(Audio239628_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist;

				// make sure a filename was supplied
				if (FILENAME == null || "".equals(FILENAME))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}


				// load the playlist
				playlist = loadPlaylist(FILENAME, MAX_AGE);

				// was loading cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
					return;
				}


				// broadcast result
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent BROADCAST_INTENT = new Intent();
						BROADCAST_INTENT.setAction(BROADCAST_LOADED);
						BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so a receiver can fetch it
						// with getCurrentPlaylist using the id in the intent.
						Audio239628_PlaylistManager.currentPlaylist = playlist;
						BROADCAST_INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_FILENAME, FILENAME);
						BROADCAST_INTENT.putExtra(
								Audio239628_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(BROADCAST_INTENT);
					}
				}
				else
				{
					final Intent INTENT = new Intent();
					INTENT.setAction(BROADCAST_NOT_LOADED);
					INTENT.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point status holds whatever loadPlaylist set, such as STALE,
					// NOT_FOUND or ERROR_LOADING, which lets receivers tell the reasons apart.
					INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_STATUS, status.name());
					INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_FILENAME, FILENAME);
					broadcastManager.sendBroadcast(INTENT);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				final Playlist EXPANDED_PLAYLIST;
				final String FILENAME;
				boolean saveAfterExpanding;

				// Expansion starts from the playlist left by an earlier load, so an expand without
				// a prior successful load fails with ERROR_EXPANDING.
				final Playlist MINIMAL = Audio239628_PlaylistManager.currentPlaylist;
				if (MINIMAL != null)
					playlistId = MINIMAL.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// get resource IDs and filename from intent
				final int
					FILES_RES_ID = intent.getIntExtra(
							Audio239628_PlaylistManager.EXTRA_FILES_RES_ID, 0x0),
					TITLES_RES_ID = intent.getIntExtra(
						Audio239628_PlaylistManager.EXTRA_TITLES_RES_ID, 0x0),
					DESCRIPTIONS_RES_ID = intent.getIntExtra(
						Audio239628_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0x0),
					TRACK_TYPES_RES_ID = intent.getIntExtra(
						Audio239628_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0x0);
				FILENAME = intent.getStringExtra(
							Audio239628_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not: "".equals(null) is
				// false, so the flag follows the extra, and savePlaylist then rejects the null
				// name with ERROR_SAVING.
				saveAfterExpanding = !"".equals(FILENAME) && intent
						.getBooleanExtra(Audio239628_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// A cancel that came before expanding began sends its error broadcast and returns.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, MINIMAL.id);
					return;
				}
				else if (MINIMAL != null){
					final Resources RESOURCES = getResources();

					if (RESOURCES != null){
						// expand the playlist
						expander =
								new Playlist.PlaylistExpander(MINIMAL.id, MINIMAL.title);
						expander.path = MINIMAL.folder;

						if (expander != null){
							// extract file names & titles from arrays
							String[] filenames = RESOURCES
									.getStringArray(FILES_RES_ID);
							String[] titles = RESOURCES
									.getStringArray(TITLES_RES_ID);
							String[] descriptions = RESOURCES
									.getStringArray(DESCRIPTIONS_RES_ID);
							String[] trackTypes = RESOURCES
									.getStringArray(TRACK_TYPES_RES_ID);
							// Author, language, description and folder come from the playlist
							// being expanded, and the four resource arrays supply each track's
							// file, title, description and type.
							expander.author = MINIMAL.author;
							expander.language = MINIMAL.language;
							expander.description = MINIMAL.description;
							EXPANDED_PLAYLIST = expander
									.addTracks(filenames, titles,
											descriptions, trackTypes)
									.build();
							playlist = EXPANDED_PLAYLIST;
						}
					}
				}



				// did the expand action get canceled?
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}


				// broadcast result
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives MINIMAL, the playlist as it was before expansion.
					AudioService.onPlaylistExpanded(MINIMAL);

					// send expanded broadcast
					if (playlist != null)
					{
						final Intent BROADCAST_INTENT = new Intent();
						BROADCAST_INTENT.setAction(BROADCAST_EXPANDED);
						BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
						Audio239628_PlaylistManager.currentPlaylist = playlist;
						BROADCAST_INTENT.putExtra(
								Audio239628_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(BROADCAST_INTENT);
					}


					// save playlist?
					if (saveAfterExpanding)
						savePlaylist(playlist, FILENAME);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String FILENAME = intent.getStringExtra(
						Audio239628_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever the current playlist is; if no playlist has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, FILENAME);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do, cancelling is handled in onStartCommand
			}
		}
	}

	// ------------------------------------ PRIVATE METHODS ------------------------------------

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Returns null on failure, cancellation, staleness or a missing file, and leaves the
		// status to show which one happened.
		Playlist playlist = null;


		// create the playlist loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;


		// attempt to load the playlist
		try
		{
			// The time is taken before loading, so the time spent reading the file does not add to
			// the playlist's age.
			final long NOW = System.currentTimeMillis();
			loader.load(this, filename);


			// abort if loading was cancelled or did not succeed
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without changing the status, which stays LOADING until
			// the caller sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return null;


			// check the age of the playlist
			final long AGE_MILLISECS = NOW - loader.timestamp;
			// With maxAge 86400000 and a timestamp 25 hours old, the age is 90000000 > maxAge, so
			// the status becomes STALE and null is returned; a timestamp in the future gives a
			// negative age and is also stale; a maxAge of 0 or less skips the check.
			if (maxAge > 0 && (AGE_MILLISECS < 0 || AGE_MILLISECS > maxAge))
				setStatus(PlaylistStatus.STALE);
			else
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so during a save a cancel stops this loader, while onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent INTENT = new Intent();
				INTENT.setAction(BROADCAST_SAVED);
				INTENT.addCategory(Intent.CATEGORY_DEFAULT);
				INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(INTENT);
				// Returning here skips the shared error path below, which handles both invalid
				// arguments and a failed write.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored copy together; commit writes synchronously, so the new
	 * status is readable through getStatus as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// write status to SharedPreferences so that other classes can access the
		// current status anytime as needed
		final SharedPreferences SETTINGS =
			getSharedPreferences(Audio239628_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);

		if (SETTINGS != null){
			final SharedPreferences.Editor PREFERENCE_EDITOR = SETTINGS.edit();
			if (PREFERENCE_EDITOR != null){
				PREFERENCE_EDITOR.putString(Audio239628_PlaylistManager.STATUS, status.name());
				PREFERENCE_EDITOR.commit();
			}
		}
	}

	// ------------------------------------ STATIC METHODS ------------------------------------

	static PlaylistStatus getStatus(ContextWrapper CONTEXT_WRAPPER)
	{
		// Reports UNKNOWN until the service has stored a status at least once.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences SETTINGS =
				CONTEXT_WRAPPER.getSharedPreferences(Audio239628_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);

		if (SETTINGS != null){
			if (SETTINGS.contains(Audio239628_PlaylistManager.STATUS)){
				playlistStatus = PlaylistStatus
					.valueOf(SETTINGS.getString(Audio239628_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper MAIN_ACTIVITY)
	{
		return getStatus(MAIN_ACTIVITY) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper MAIN_ACTIVITY)
	{
		PlaylistStatus CURRENT_STATUS = getStatus(MAIN_ACTIVITY);

		return CURRENT_STATUS == PlaylistStatus.LOADING
			|| CURRENT_STATUS == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper MAIN_ACTIVITY)
	{
		PlaylistStatus CURRENT_STATUS = getStatus(MAIN_ACTIVITY);

		return CURRENT_STATUS == PlaylistStatus.SAVING
			|| CURRENT_STATUS == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an Intent to make this IntentService load an specified playlist
	 *
	 * @param CONTEXT the context to be used as this Intent's base context,
	 *                typically the activity containing the code to create
	 *                this Intent
	 * @param FILENAME The filename to attempt to load.
	 *
	 * @return A loading Intent ready to be fired.
	 */
	static Intent createLoadIntent(Context CONTEXT, String FILENAME)
	{
		// Passing 0 as the maximum age means any playlist that loads is accepted, however old its
		// timestamp.
		final Intent INTENT = new Intent(Audio239628_PlaylistManager.ACTION_LOAD, null,
			CONTEXT, Audio239628_PlaylistManager.class);
		INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_FILENAME, FILENAME);
		INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return INTENT;
	}

	/**
	 * The current status names the reason, and the filename and playlist id are added only when
	 * known, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String FILENAME, String PLAYLIST_ID)
	{
		// send error broadcast
		final Intent BROADCAST_INTENT = new Intent();
		BROADCAST_INTENT.setAction(BROADCAST_ERROR);
		BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
		BROADCAST_INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_STATUS, status.name());

		if (FILENAME != null)
			BROADCAST_INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_FILENAME, FILENAME);
		if (PLAYLIST_ID != null)
			BROADCAST_INTENT.putExtra(Audio239628_PlaylistManager.EXTRA_PLAYLIST_ID, PLAYLIST_ID);

		broadcastManager.sendBroadcast(BROADCAST_INTENT);
	}
}
