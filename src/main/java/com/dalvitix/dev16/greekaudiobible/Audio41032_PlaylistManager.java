/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through a PlaylistLoader, EXPAND builds a larger playlist from the shared current
 * playlist plus four string-array resources through a PlaylistExpander, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query methods can read it from any ContextWrapper. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. EXPAND and SAVE read
 * the static currentPlaylist, which a successful LOAD or EXPAND replaces, while CANCEL is acted on
 * at once in onStartCommand.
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
 * <p>Background service that loads, expands and saves playlists.</p>
 */
public class Audio41032_PlaylistManager
  extends IntentService
{

 /**
  * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
  * onDestroy read and stop them on the main thread; each LOAD or SAVE replaces loader and each
  * EXPAND replaces expander, so stopping reaches only the most recent one.
  */
 private volatile Playlist.PlaylistLoader   loader;
 private volatile Playlist.PlaylistExpander expander;

 /**
  * Obtained in onCreate; every broadcast in this class is sent through it, so results stay inside
  * the app process.
  */
 private          LocalBroadcastManager broadcastManager;
 /**
  * Set only by a CANCEL intent and never cleared in this class, so once set, later LOAD results on
  * this instance end as CANCELLED_LOADING and later EXPANDs as CANCELLED_EXPANDING.
  */
 private volatile boolean               cancelled = false;
 /**
  * Latest status, mirrored to SharedPreferences by setStatus; broadcastError and the NOT_LOADED
  * broadcast send its name, so it has to be set before those broadcasts go out.
  */
 private volatile PlaylistStatus        status    = PlaylistStatus.UNKNOWN;

 /**
  * Shared by all instances and by callers through the accessors below; successful LOAD and EXPAND
  * replace it before broadcasting, so a receiver can read the new playlist straight away.
  */
 private static   Playlist    currentPlaylist        = null;
 static void setCurrentPlaylist(Playlist p_Playlist) { currentPlaylist = p_Playlist; }
 static Playlist getCurrentPlaylist()                { return currentPlaylist; }

 /**
  * <p>Constructs the manager.</p>
  */
 public Audio41032_PlaylistManager()
 {
  super("Audio41032_PlaylistManager");
 }

 @Override
 public void onCreate()
 {
  super.onCreate();

  // Every broadcast path dereferences this, so it has to be set before any intent is handled.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy()
 {
  // While the status is SAVING the loader is not touched, so a save in progress isn't moved to
  // STOPPED; in any other status a loader still loading or saving is stopped, and a pending or
  // running expander is cancelled whatever the status.
  if (status != PlaylistStatus.SAVING)
  {
   if ((loader != null)
       && (loader.isLoading() || loader.isSaving()))
   {
    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
   }
  }

  if ((expander != null)
      && (expander.isPending() || expander.isRunning()))
  {
   expander.cancel();
  }

  super.onDestroy();
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  if (intent != null)
  {
   String action = intent.getAction();
   // CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
   // arrives, while onHandleIntent would only reach it after the current and queued intents. The
   // intent is still passed to super, which queues it, and onHandleIntent then ignores it.
   if ("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.action.CANCEL".equals(action))
   {
    cancelled = true;
    if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.STOPPED; }
    if (expander != null) { expander.cancel(); }
    stopSelf();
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
   if ("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.action.LOAD".equals(action))
   {
    Playlist l_Playlist = null;
    // loadPlaylist later overwrites LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING, except
    // when the loader reports it was cancelled.
    setStatus(PlaylistStatus.LOADING);
    final String l_Filename           = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
    // defaults to one day
    final long   l_LoadMaxAgeInMillis = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    // A null or empty filename is rejected without creating a loader; the error broadcast has
    // status ERROR_LOADING and no FILENAME extra when the name is null.
    if ((l_Filename == null) || ("".equals(l_Filename)))
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(l_Filename, null);
    }
    else
    {
     l_Playlist = loadPlaylist(l_Filename, l_LoadMaxAgeInMillis);
     // Cancellation is checked from three sources, the CANCEL flag, the loader, and any expander
     // left by an earlier EXPAND, and any one of them turns the result into CANCELLED_LOADING even
     // when a playlist was loaded.
     if ((!cancelled)
         && ((loader == null) || (!loader.isCancelled()))
         && ((expander == null) || (!expander.isCancelled())))
     {
      // if the playlist was found/loaded...
      if (l_Playlist != null)
      {
       Intent l_BroadcastIntent = new Intent();
       l_BroadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.broadcast.PLAYLIST_LOADED");
       l_BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       String l_LoadedPlaylistId = (l_Playlist != null)
                                   ? l_Playlist.id
                                   : null;
       // Set before sendBroadcast so a receiver calling getCurrentPlaylist gets this playlist.
       currentPlaylist = l_Playlist;
       // send a broadcast indicating the playlist was found/loaded
       l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",    l_Filename);
       l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", l_LoadedPlaylistId);
       broadcastManager.sendBroadcast(l_BroadcastIntent);
      }
      else
      {
       Intent l_BroadcastIntent = new Intent();
       l_BroadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       l_BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // send a broadcast indicating the playlist was not found/loaded
       l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS",   status.name());
       l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", l_Filename);
       broadcastManager.sendBroadcast(l_BroadcastIntent);
      }
     }
     else
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(l_Filename, null);
     }
    }
   }
   else if ("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.action.EXPAND".equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist            l_WorkingPlaylist       = currentPlaylist;
    String              l_Playlist_PlaylistId   = null;
    Playlist            l_CurrentPlaylist       = null;
    String              l_Filename              = null;
    boolean             l_SaveAfterExpanding    = false;
    int                 l_FilesResourceId       = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",        0);
    int                 l_TitlesResourceId      = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",       0);
    int                 l_DescriptionResourceId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    int                 l_TrackTypesResourceId  = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
    String[]            l_AudioFiles            = null;
    String[]            l_Titles                = null;
    String[]            l_Descriptions          = null;
    String[]            l_TrackTypes            = null;
    Resources           l_Resources             = null;
    // EXPAND works on the playlist already in currentPlaylist, not on a file; without one it fails
    // at once with an error broadcast carrying neither filename nor id.
    if (l_WorkingPlaylist == null)
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
    else
    {
     l_Playlist_PlaylistId = l_WorkingPlaylist.id;
     l_Filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
     // The save flag is read only when the filename isn't the empty string; a null filename still
     // reads it, so FILENAME absent with SAVE_AFTER_EXPANDING true gives EXPANDED and then
     // ERROR_SAVING from savePlaylist.
     if (!"".equals(l_Filename))
     {
      l_SaveAfterExpanding = intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
     }

     // A CANCEL that arrived before this point ends the request before an expander is built,
     // returning early past the result checks below.
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, l_Playlist_PlaylistId);
      return;
     }
     else if (l_WorkingPlaylist != null)
     {
      l_Resources = getResources();
      if (l_Resources != null)
      {
       // Stored in the field so CANCEL and onDestroy reach this run; it takes id, title and folder
       // from the working playlist.
       expander = new Playlist.PlaylistExpander(l_WorkingPlaylist.id, l_WorkingPlaylist.title);
       expander.path = l_WorkingPlaylist.folder;
       if (expander != null)
       {
        // Each of the four ids must name a string-array resource; the extras default to 0, and
        // getStringArray throws Resources.NotFoundException for an id it can't resolve.
        l_AudioFiles   = l_Resources.getStringArray(l_FilesResourceId);
        l_Titles       = l_Resources.getStringArray(l_TitlesResourceId);
        l_Descriptions = l_Resources.getStringArray(l_DescriptionResourceId);
        l_TrackTypes   = l_Resources.getStringArray(l_TrackTypesResourceId);
        // copy settings from the Playlist to the expander
        expander.artist = l_WorkingPlaylist.artist;
        expander.album  = l_WorkingPlaylist.album;
        // and expand the playlist
        l_CurrentPlaylist = expander.addTracks(l_AudioFiles,
                                            l_Titles,
                                            l_Descriptions,
                                            l_TrackTypes).build();
       }
      }
     }

     // Cancellation is tested before success, so a cancelled expander yields CANCELLED_EXPANDING
     // even if build returned a playlist, and currentPlaylist keeps the unexpanded one.
     if ((expander != null)
         && (expander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, l_Playlist_PlaylistId);
     }
     else if (l_CurrentPlaylist != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is told about the working playlist read at the start, while currentPlaylist
      // is replaced with the expanded result just below.
      AudioService.onPlaylistExpanded(l_WorkingPlaylist);
      if (l_CurrentPlaylist != null)
      {
       // if the playlist was expanded...
       Intent l_BroadcastIntent = new Intent();
       l_BroadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       l_BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       String l_ExpandedPlaylistId = l_CurrentPlaylist.id;
       currentPlaylist = l_CurrentPlaylist;
       // send a broadcast indicating the playlist was expanded
       l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", l_ExpandedPlaylistId);
       broadcastManager.sendBroadcast(l_BroadcastIntent);
      }
      // Saving comes after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
      // PLAYLIST_SAVED or an ERROR_SAVING error, and it is the expanded playlist that gets
      // written.
      if (l_SaveAfterExpanding)
      {
       savePlaylist(l_CurrentPlaylist, l_Filename);
      }
     }
     else
     {
      // Reached when getResources returned null or the expander's build returned null.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, l_Playlist_PlaylistId);
     }
    }
   }
   else if ("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.action.SAVE".equals(action))
   {
    // SAVE writes whatever currentPlaylist holds; with no playlist, or a null or empty FILENAME,
    // savePlaylist sets ERROR_SAVING and broadcasts an error.
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME"));
   }
   else if ("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.action.CANCEL".equals(action))
   {
    // cancellation is handled in onStartCommand
   }
  }
 }

 /**
  * Uses a new loader kept in the field so it can be stopped from the main thread, and returns a
  * playlist only when loading succeeds and the file isn't stale; every other outcome returns null
  * and leaves the reason in status.
  */
 private Playlist loadPlaylist(String p_Filename, long p_MaxAgeInMillis)
 {
  Playlist     l_Playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null)
  {
   try
   {
    // Taken before load, so the time spent loading is not counted in the age.
    long l_Now = System.currentTimeMillis();
    loader.load(this, p_Filename);
    if ((!loader.isCancelled())
        && (!loader.hasFailed()))
    {
     long l_Age = l_Now - loader.timestamp;
     // A max age of 0 or less turns the check off. Otherwise the file is stale when older than the
     // limit or when its timestamp is in the future: with now 100,000,000 and timestamp 10,000,000
     // the age of 90,000,000 exceeds the one-day default of 86,400,000, giving STALE, and a
     // timestamp of 100,000,500 gives age -500, also STALE.
     if ((p_MaxAgeInMillis > 0) && ((l_Age < 0) || (l_Age > p_MaxAgeInMillis)))
     {
      setStatus(PlaylistStatus.STALE);
     }
     else
     {
      l_Playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(l_Playlist);
     }
    }
    else if (loader.hasFailed())
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
   }
   catch (FileNotFoundException fnfe)
   {
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException ioe)
   {
    ioe.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return l_Playlist;
 }

 /**
  * Writes through a new loader wrapping the playlist, stored in the field so onDestroy and CANCEL
  * can reach it; success broadcasts PLAYLIST_SAVED with the filename, and an IOException sets
  * ERROR_SAVING and broadcasts an error.
  */
 private void savePlaylist(Playlist p_Playlist, String p_Filename)
 {
  if ((p_Playlist == null)
      || (p_Filename == null)
      || "".equals(p_Filename))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(p_Filename, null);
  }
  else
  {
   // Set again here because the EXPAND path reaches this method without the SAVE action having set
   // it, and onDestroy leaves the loader running only while the status is SAVING.
   setStatus(PlaylistStatus.SAVING);
   loader = new Playlist.PlaylistLoader(p_Playlist);
   if (loader != null)
   {
    try
    {
     loader.save(this, p_Filename);
     setStatus(PlaylistStatus.SAVED);
     Intent l_BroadcastIntent = new Intent();
     l_BroadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.broadcast.PLAYLIST_SAVED");
     l_BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", p_Filename);
     broadcastManager.sendBroadcast(l_BroadcastIntent);
    }
    catch (IOException ioe)
    {
     ioe.printStackTrace();
     setStatus(PlaylistStatus.ERROR_SAVING);
     broadcastError(p_Filename, null);
    }
   }
  }
 }

 /**
  * commit writes synchronously, so a getStatus call from another component right after this
  * returns the new value.
  */
 private void setStatus(PlaylistStatus p_Status)
 {
  status = p_Status;
  SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager",
                                                 Context.MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString("STATUS", p_Status.name());
    editor.commit();
   }
  }
 }

 /**
  * Reads the persisted value, so it gives the last status any instance wrote, even after the
  * service has stopped; UNKNOWN means none was ever stored. valueOf needs the stored text to match
  * a PlaylistStatus constant name exactly.
  */
 static PlaylistStatus getStatus(ContextWrapper p_Context)
 {
  PlaylistStatus l_Status = PlaylistStatus.UNKNOWN;

  SharedPreferences l_SharedPreferences = p_Context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager",
                                                                         Context.MODE_PRIVATE);
  if ((l_SharedPreferences != null)
      && (l_SharedPreferences.contains("STATUS")))
  {
   String l_StatusString = l_SharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
   l_Status = PlaylistStatus.valueOf(l_StatusString);
  }

  return l_Status;
 }

 static boolean isExpanding(ContextWrapper p_Context)
 {
  return (getStatus(p_Context)
          == PlaylistStatus.EXPANDING);
 }

 static boolean isLoadingOrExpanding(ContextWrapper p_Context)
 {
  PlaylistStatus l_Status = getStatus(p_Context);
  return ((l_Status
           == PlaylistStatus.LOADING)
          || (l_Status
              == PlaylistStatus.EXPANDING));
 }

 static boolean isSavingOrExpanding(ContextWrapper p_Context)
 {
  PlaylistStatus l_Status = getStatus(p_Context);
  return ((l_Status
           == PlaylistStatus.SAVING)
          || (l_Status
              == PlaylistStatus.EXPANDING));
 }

 /**
  * Builds an explicit LOAD intent for this service with max age 0, which turns off the staleness
  * check in loadPlaylist, so any file read without error counts as FRESH.
  */
 static Intent createLoadIntent(Context p_Context, String p_Filename)
 {
  // set up the intent to load the playlist
  Intent l_LoadIntent =
   new Intent("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.action.LOAD",
              null,
              p_Context,
              Audio41032_PlaylistManager.class);

  l_LoadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                        p_Filename);
  l_LoadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);

  return l_LoadIntent;
 }

 /**
  * STATUS is always sent, taken from the field, so callers set the status first; FILENAME and
  * PLAYLIST_ID are added only when non-null.
  */
 private void broadcastError(final String p_Filename, final String p_PlaylistId)
 {
  Intent l_BroadcastIntent = new Intent();
  l_BroadcastIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager.broadcast.ERROR");
  l_BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // send a broadcast reporting the error
  l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS",   status.name());
  if (p_Filename != null)
  {
   l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", p_Filename);
  }
  if (p_PlaylistId != null)
  {
   l_BroadcastIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", p_PlaylistId);
  }
  broadcastManager.sendBroadcast(l_BroadcastIntent);
 }

 /**
  * Every action and broadcast name in this class starts with this prefix; the extra keys use a
  * different prefix without Audio41032.
  */
 public static String getActionPrefix() { return "com.dalvitix.dev16.greekaudiobible.Audio41032.PlaylistManager."; }

}
