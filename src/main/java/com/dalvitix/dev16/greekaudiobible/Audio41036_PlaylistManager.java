/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. A load reads a
 * saved playlist file and, if it passes the age check, stores it in the static currentPlaylist. An
 * expand takes that playlist, adds tracks from four string-array resources, puts the result in
 * currentPlaylist and can then save it; a save writes currentPlaylist to a file. Each step records
 * a PlaylistStatus in a field and in shared preferences, so other components can poll it through
 * the static helpers, while cancel intents are caught on the main thread in onStartCommand.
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

public class Audio41036_PlaylistManager extends IntentService 
{
	// Playlist Actions
	private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41036.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Playlist Action parameters
	private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Playlist Broadcasts
	private static final String BROADCAST_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41036.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Playlist Preferences
	private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio41036.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcasts carry its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared across jobs and instances: a load sets it, an expand reads it and swaps in the
	 * expanded result, and a save writes whatever it holds, so an expand or save with no earlier
	 * successful load finds null.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Kept in fields so the main thread (onStartCommand, onDestroy) can stop the object doing the
	 * current job while onHandleIntent is blocked inside it.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; the load path checks it after loading and the expand path
	 * before building.
	 */
	private volatile boolean cancelled;

    public Audio41036_PlaylistManager() 
	{
        super(Audio41036_PlaylistManager.class.getSimpleName());
    }

	@Override
	public void onCreate() 
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// The loader is left running while saving because savePlaylist reuses the playlistLoader
		// field to write the file.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = PlaylistLoader.LoadState.STOPPED;
		}

		// The expander is cancelled whatever the status.
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
			
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued; since queued intents
	 * are handled one by one, a cancel has to act here to reach a job that is already running. The
	 * cancel intent is still passed to super and later reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = PlaylistLoader.LoadState.STOPPED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
	
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    if (intent != null) 
	    {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) 
	        {
				setStatus(PlaylistStatus.LOADING);

	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra, files older than 1000*60*60*24 = 86,400,000 ms count as
	        	// stale; createLoadIntent passes 0, which turns the age check off.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24); // default to 24 hours old
	        	
	        	if ((filename != null) && (!"".equals(filename)))
	        	{
		    		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

			    	// Cancellation is tested before the result, so a playlist read just before a
			    	// cancel is dropped instead of being published.
			    	if (cancelled ||
			    		(playlistLoader != null && playlistLoader.isCancelled()) ||
			    		(playlistExpander != null && playlistExpander.isCancelled()))
				    {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    }
				    else if (loadedPlaylist == null)
				    {
		    			// the loaded playlist could be null because it wasn't found or is stale or a different error

		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
		    			// receivers can tell why nothing was loaded.
		    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
				    }
				    else if (loadedPlaylist != null)
				    {
				    	// the loaded playlist was found
				    	
		    			Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out so receivers can fetch it through
						// getCurrentPlaylist; only its id travels in the intent.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
				    }
	        	}
	        	else
	        	{
	        		// no filename to load from
		    		setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) 
	        {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expand, not on one
				// passed in the intent.
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With the flag set, a null filename still gives true here; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked once before building; a cancel that arrives during the build shows
					// up through playlistExpander.isCancelled() below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						expandedPlaylist = null;
						
				    	Resources res = loadedPlaylist != null ? this.getResources() : null;

				    	if (res != null)
				    	{
				    		playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.baseUrl);

				    		if (playlistExpander != null)
				    		{
							    String[] files = res.getStringArray(filesResId);
							    String[] titles = res.getStringArray(titlesResId);
							    String[] descriptions = res.getStringArray(descriptionsResId);
							    String[] trackTypes = res.getStringArray(trackTypesResId);
							    // Title, artist and folder are copied from the loaded playlist
							    // before the tracks are added and build() is called.
							    playlistExpander.title = loadedPlaylist.title;
							    playlistExpander.artist = loadedPlaylist.artist;
							    playlistExpander.path = loadedPlaylist.folder;

							    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						    }
				    	}
					}

			    	if (playlistExpander != null && playlistExpander.isCancelled())
				    {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				    else if (expandedPlaylist != null)
				    {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService is passed the loaded playlist, before currentPlaylist is
				    	// replaced by the expanded one.
				    	AudioService.onPlaylistExpanded(loadedPlaylist);

		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = expandedPlaylist;
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);

		    			// save the expanded playlist if requested
		    			if (shouldSave)
		    				savePlaylist(expandedPlaylist, filename);
				    }
				    else
				    {
			    		// Reached when build() returned null.
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				}
				else
				{
					// If expanding a playlist fails...
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
	        }
	        else if (ACTION_SAVE.equals(action)) 
	        {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action)) 
	        {
	        	// cancellation is handled in onStartCommand()
	        }
	    }
	}	
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the age check
	 * passes; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or still
	 * LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
    	playlistLoader = new PlaylistLoader();

    	if (playlistLoader != null)
    	{
			long now = 0;

			try 
			{
				now = System.currentTimeMillis();
				
	    		playlistLoader.load(this, filename);

	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
	    		{
	        		long age = now - playlistLoader.timestamp;
		        	// Stale when checking is on and the file timestamp lies in the future or is
		        	// older than maxAge. Example: maxAge 86,400,000 and a timestamp 25 hours old
		        	// give age 90,000,000, so STALE and null; with maxAge 0 any age passes.
		        	if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
		        	{
		        		// playlist file is stale...
			    		setStatus(PlaylistStatus.STALE);
		        	}
		        	else
		        	{
			    		loadedPlaylist = playlistLoader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(loadedPlaylist);
		        	}
	    		}
	    		else if (playlistLoader.hasFailed())
	    		{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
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
    	}
    	
    	return loadedPlaylist;
	}
	
	/**
	 * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// Set here as well as in the ACTION_SAVE branch because the expand path calls this
			// method directly.
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces the shared loader field, which is why onDestroy leaves it running while the
	    	// status is SAVING.
	    	playlistLoader = new PlaylistLoader(playlist);
	    	if (playlistLoader == null)
	    		return;
	    	try
	    	{
				playlistLoader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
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
	 * The field serves this instance's broadcasts; the preference copy, written synchronously by
	 * commit(), is what the static getStatus reads, so it lasts beyond the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
			if (settings.contains(PREF_STATUS))
				returnStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return returnStatus;		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING)); 
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41036_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check, so this intent loads the file whatever
		// its timestamp.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reads the status field, so callers set the failing status first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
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

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
