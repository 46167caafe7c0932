/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist through PlaylistLoader and rejects it when it is older than a maximum age. EXPAND
 * adds tracks from four resource string arrays to the current playlist through PlaylistExpander,
 * and can then save the result. SAVE writes the current playlist to a file. Each outcome goes out
 * as a local broadcast, and each status change is also written to SharedPreferences so the static
 * helpers can report it without a service instance. CANCEL is caught in onStartCommand on the main
 * thread, and it stops running work through volatile fields that the worker reads.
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

public class Audio239636_PlaylistManager extends IntentService
{
    /**
     * Written on the main thread by CANCEL and read by the worker thread, so it is volatile. Only
     * CANCEL sets it.
     */
    private volatile boolean		cancelled;

    /**
     * Holds the loader or saver of the current job so that CANCEL and onDestroy can stop it while
     * it runs. LOAD and SAVE each replace it.
     */
    private volatile Playlist.PlaylistLoader		playlistFile;
    private volatile Playlist.PlaylistExpander		playlistExpander;
    /**
     * Copied into the STATUS extra of broadcasts. setStatus keeps it equal to the value stored in
     * preferences.
     */
    private volatile PlaylistStatus status				= PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives any one service instance and other classes can reach it through the
     * accessors below. A successful LOAD or EXPAND sets it.
     */
    private static Playlist currentPlaylist = null;
    
    // For sending broadcast intents
    private LocalBroadcastManager broadcastManager;
    
    static void setCurrentPlaylist(Playlist playlist)
    {
		Audio239636_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
    {
        return Audio239636_PlaylistManager.currentPlaylist;
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast in this class can rely on
		// the manager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader field holds the saver, so it is left alone here and
		// the save is not cut short.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				// The loader is stopped by writing its state field directly, not by a cancel call.
				playlistFile.state = PlaylistLoader.LoadState.STOPPED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so CANCEL can reach the job that is
		// running now. The intent still goes to super below and is queued, where the empty CANCEL
		// branch ignores it.
		if (intent != null && "com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
			{
				playlistFile.state = PlaylistLoader.LoadState.STOPPED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
	
	
	public Audio239636_PlaylistManager()
	{
		super("Audio239636_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.LOAD".equals(action))
			{
				// Recorded before the work starts so that isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				// Get extras
				final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
				// The default is one day, 86,400,000 ms. createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMillisects = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisects);
					// The loader status alone cannot tell a cancelled load apart from a null
					// result, so all cancel signals are checked before a result is reported.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// On success the status stays at what loadPlaylist set, normally FRESH. The
				// playlist becomes current before PLAYLIST_LOADED is sent.
				if (playlist != null)
				{
					// Broadcast PLAYLIST_LOADED
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; 
						broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else
				{
					// Broadcast PLAYLIST_NOT_LOADED
					Intent broadcastIntent = new Intent();
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					broadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Don't need to re-load already-loaded playlist (?)
				Playlist playlist = null;
				
				// Expansion works only on an already loaded current playlist. Without one, the
				// error broadcast carries neither a filename nor an id.
				final Playlist s = getCurrentPlaylist();
				final String pid;
				if (s != null)
				{
					pid = s.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Get extras specifying what we should expand into
				final int filesArrayId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// Get action to perform after expanding.
				final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");	// Filename to use for SAVING
				// An empty filename forces saving off. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
				// First, we do the actual expanding,...
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				}
				else if (s != null)
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						 // The expander copies the id, title, folder, repeat mode and shuffle mode
						 // of the current playlist. The tracks from the four parallel arrays are
						 // then appended and a new playlist is built.
						 playlistExpander = new PlaylistExpander(s.id, s.title);
						 playlistExpander.path = s.folder;
						if (playlistExpander != null)
						{
							final String[] files = resources.getStringArray(filesArrayId);
							final String[] titles = resources.getStringArray(titlesArrayId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayId);
							final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
							playlistExpander.repeatMode = s.repeatMode;
							playlistExpander.shuffleMode = s.shuffleMode;
							
							
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
				}
				
				// But what if we were cancelled?
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				}
				
				// Now we need to either save what we've got, or say broadcast that we couldn't expand the playlist.
				if (playlist != null)
				{
					// Broadcast PLAYLIST_EXPANDED
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before currentPlaylist is replaced by the expanded
					// result.
					AudioService.onPlaylistExpanded(s);
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);	
					}
					
					// The save comes after the EXPANDED broadcast, so the status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
					return;
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
                // A null current playlist, or a missing or empty filename, ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.CANCEL".equals(action))
			{
				// CANCEL has already been acted on in onStartCommand.
				;
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough. In every other case it returns null, with the status showing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisects)
	{
		playlistFile = new PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistFile != null)
		{
			// Load the playlist
			try
			{
				// The time is taken before the load so that the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// A load that was cancelled but did not fail leaves the status at LOADING. The
				// caller's cancel check handles that case.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Make sure it's not too old.
					final long age = now - playlistFile.timestamp;
					// An age limit of 0 or less accepts any timestamp. A negative age, meaning a
					// timestamp in the future, counts as stale. For example, with a limit of
					// 86,400,000 and a file saved 90,000,000 ms ago, the age is over the limit, so
					// the result is STALE.
					if (maxAgeMillisects <= 0 || (age >= 0 && age <= maxAgeMillisects))
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every path that does not return after a successful save falls through to ERROR_SAVING,
	 * including an invalid argument and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saver takes the loader field, so CANCEL can stop it, while onDestroy leaves it
			// alone as long as the status is SAVING.
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast PLAYLIST_SAVED
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so when this returns, other components
	 * reading the preferences see the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Save preference in case a new activity will need it
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from preferences, not from the field, so callers do not need a service
	 * instance. valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Callers use this to find whether the current playlist may be written, since expanding can
	 * end in a save.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, String filename)
	{
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.LOAD", null, context, Audio239636_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// Never expire

		return intent;
	}

	/**
	 * The current status is sent as the error reason. The filename and id extras are added only
	 * when they are known.
	 */
	private void broadcastError(String playlistFile, String playlistId)
	{
		// Broadcast ERROR
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (playlistFile != null)
		{
			broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", playlistFile);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * All action and broadcast names in this class start with this prefix, so receivers can build
     * their filters from it.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.";
    }
}
