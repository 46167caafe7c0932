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
public class Audio41037_PlaylistManager extends IntentService
{
	/**
	 * Local broadcasts keep every result inside this app's process; it is set in onCreate, so it
	 * exists before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it must be volatile for the worker to see the change.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on the worker thread and poked from the main thread on cancel or destroy, hence
	 * volatile.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Every change goes through setStatus, which also persists it to the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared between separate intents: load and expand replace it, while expand and save read it.
	 * It is static, so it outlives this service instance.
	 */
	private static Playlist currentPlaylist;

	public Audio41037_PlaylistManager()
	{
		super("Audio41037_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the LocalBroadcastManager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a pending or running load when the service goes away, but a save is left alone so the
	 * file is not left half written.
	 */
	@Override
	public void onDestroy()
	{
		// Attempt to cancel any ongoing load,
		// but not a save
		if ((status != PlaylistStatus.SAVING))
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = PlaylistLoader.LoadState.STOPPED;
				}
			}
		}

		// Attempt to cancel any ongoing expand
		if (expander != null)
		{
			// If the expander is actively working,
			// tell it to stop working and exit
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Also handles the cancellation requests. If the <em>action</em> is {@code cancel}, 
	 * then tries to stop a loader or expander that is currently in progress
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, before it joins the serial worker
		// queue. A cancel handled only in onHandleIntent would wait behind the very work it is
		// meant to stop.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Forcibly stop any thread that is at risk of running amok!
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoadState.STOPPED;
				}
				
				if (expander != null)
				{
					// Tell it to cancel its work
					expander.cancel();
				}
				
				// The service stops once the cancel has been sent on to any running loader or
				// expander.
				stopSelf();
			}
		}
		
		// The intent, including a cancel, is still queued for onHandleIntent, which is why that
		// method keeps an empty cancel branch.
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))	// Load a playlist
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(KEY_FILENAME);
				// The default 86400000 ms is 24 hours. A value of 0 or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);

				// Null and empty filenames are both rejected before any loader is created.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the existing playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// If cancelled while loading, get out now
				if ((cancelled == true) || ((loader != null) && (loader.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					// Inform the outside world that a new playlist has been loaded
					if (playlist != null)
					{
						// Only the filename and the playlist id are broadcast; receivers fetch the
						// playlist itself through getCurrentPlaylist.
						Intent localIntent = new Intent();

						// Add info to the intent
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra(KEY_FILENAME, filename);
						localIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);

						// Broadcast whatever happened
						broadcaster.sendBroadcast(localIntent);
					}
				}
				else 
				{
					// The status name tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND as set in loadPlaylist.
					Intent localIntent = new Intent();

					// Add info to the intent
					localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(KEY_STATUS, status.name());
					localIntent.putExtra(KEY_FILENAME, filename);

					// Broadcast whatever happened
					broadcaster.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))	// Expand a playlist
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get a local copy of this object to use instead
				// of the desired static reference
				final Playlist playlist = currentPlaylist;

				final int filesResID = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// An empty filename turns off saving. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));

				// Need a playlist to work on
				final String failedPlaylistID = (playlist != null) ? playlist.id : null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, failedPlaylistID);
					return;
				}

				// Get current application resources,
				// unless cancellation was sought
				Resources resources = null;
				// If a cancel is already pending, resources stay null and the expansion below is
				// skipped.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, failedPlaylistID);
					return;
				}
				else
				{
					resources = getResources();
				}

				// Without resources the expander is useless
				Playlist expandedPlaylist = null;
				if (resources != null)
				{
					expander = new PlaylistExpander(playlist.id, playlist.title);
					expander.path = playlist.folder;
					if (expander != null)
					{
						// Expand the playlist here
						final String[] expandedFileSet = resources.getStringArray(filesResID);
						final String[] expandedTitleSet = resources.getStringArray(titlesResID);
						final String[] expandedDescriptionSet = resources.getStringArray(descriptionsResID);
						final String[] expandedTrackTypeSet = resources.getStringArray(trackTypesResID);
						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expandedPlaylist = expander.addTracks(expandedFileSet, expandedTitleSet, 
								expandedDescriptionSet, 
								expandedTrackTypeSet).build();
					}
				}

				// If cancelled while expanding, get out now
				if ((expander != null) && (expander.isCancelled() == true))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlist != null) ? playlist.id : null);
					return;
				}

				// Inform the outside world that
				// expanding the playlist succeeded
				if (expandedPlaylist != null)
				{
					// The status is set before the broadcast, so a receiver that reads getStatus
					// sees EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);

					// Maintain a list of previously expanded playlists
					// in the main service
					AudioService.onPlaylistExpanded(playlist);

					// Modify the static object reference only if this succeeds

					// Inform the outside world that the
					// playlist was expanded
					if (expandedPlaylist != null)
					{
						Intent localIntent = new Intent();

						// Add info to the intent
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared reference is only replaced after a successful expansion, so a
						// failure keeps the previous playlist.
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);

						// Broadcast whatever happened
						broadcaster.sendBroadcast(localIntent);
					}

					// If we are to save the expanded playlist, do so now
					if (saveAfterExpanding)
					{
						// The save happens after the expanded broadcast, so receivers can see
						// EXPANDED before SAVING and SAVED.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))		// Save a playlist
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the moment; if it is null, savePlaylist
				// reports an error.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(KEY_FILENAME);

				savePlaylist (playlist, filename);

			}
			else if (ACTION_CANCEL.equals(action))		// Cancel any current task
			{
				// This had to be processed in onStartCommand()
				// in order to actually take action. But leave
				// it here for semantics, to help keep track
				// of what the intent was meant to accomplish.
			}
		}
	}

	/**
	 *
	 * @param maxAgeMillisecs  Only load the specified playlist if the
	 * 										last modified time stamp shows that the file is younger than
	 * 										this value
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Load the filename specified
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Note the current time
				long loadTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Error loading
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(null);
				}

				// For example, loadTime 1,000,000 and lastModified 900,000 give an age of 100,000
				// ms. A negative age means the timestamp lies in the future, and that file is also
				// treated as stale.
				long fileAge = loadTime - loader.timestamp;
				if (maxAgeMillisecs > 0)
				{
					if ((fileAge < 0) || (fileAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return(null);
					}
				}

				// Only a playlist that is fresh enough is built and recorded in AudioService.
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				// Maintain a list of successfully loaded playlists
				// in main service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				playlist = null;

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				playlist = null;

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return(playlist);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The save reuses the loader field, so onDestroy can see the SAVING status and leave it
		// running.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

			// Inform the outside world that the
			// playlist was saved
			Intent localIntent = new Intent();

			// Add info to the intent
			localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(KEY_FILENAME, filename);

			// Broadcast whatever happened
			broadcaster.sendBroadcast(localIntent);	
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}
	
	/**
	 * Also callable from static helpers in other components without a broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set the instance member variable
		this.status = status;

		// Save it in the preferences too
		// so it can be read without a broadcast
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, 0);
		if (prefs == null)
		{
			return;
		}
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
		{
			return;
		}
		
		prefsEditor.putString(KEY_PREFS_STATUS, status.name());
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		prefsEditor.commit();		
	}
	
	/**
	 * Reads the last status saved in the preferences.
	 * @param context
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Set default status to UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the value from the preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, 0);
		if ((prefs != null) && prefs.contains(KEY_PREFS_STATUS))
		{
			String statusValue = prefs.getString(KEY_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusValue);
		}		
		
		return(status);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * This reads the persisted status, which keeps its last value after the service stops, for
	 * example LOADING if the process died mid load.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String playlistResourceName) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41037_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, playlistResourceName);
		// A maximum age of 0 loads the file whatever its age.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);

		return(intent);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent localIntent = new Intent();

		// Add info to the intent
		localIntent.setAction(ACTION_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status set just before the call, which tells receivers what kind of
		// failure happened.
		localIntent.putExtra(KEY_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistID != null)
		{
			localIntent.putExtra(KEY_PLAYLIST_ID, playlistID);
		}

		// Broadcast whatever happened
		broadcaster.sendBroadcast(localIntent);	
	}

	static final String PREFS_FILE_PLAYLIST_MANAGER = "com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager";

	static final String KEY_PREFS_STATUS = "STATUS";

	static public String getActionPrefix()
	{
		return "com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.";
	}

	/**
	 * All action strings share one prefix, so they cannot collide with other apps' actions.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";

	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";

	static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";

	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";

	static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast." + "ERROR";

	/**
	 * Extra keys are namespaced the same way; senders and receivers must use these constants.
	 */
	static final String KEY_STATUS = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.STATUS";

	static final String KEY_FILENAME = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.FILENAME";

	static final String KEY_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

	static final String KEY_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.PLAYLIST_ID";

	static final String KEY_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	static final String KEY_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.FILES_RES_ID";

	static final String KEY_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.TITLES_RES_ID";

	static final String KEY_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

	static final String KEY_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

}
