/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome as an in-process broadcast, and records progress as a status name in private shared
 * preferences that the static helpers read back. A load reads a file through a PlaylistLoader and,
 * if the file is not older than the given maximum age, makes it the static current playlist. An
 * expand builds a new playlist from four string-array resources plus the current playlist's folder
 * and modes, replaces the current playlist, and can then save it. A save writes the current
 * playlist to a named file. Cancellation runs on the main thread in onStartCommand, so the
 * volatile fields are shared between the two threads.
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

public class Audio239652_PlaylistManager extends IntentService
{
   /**
    * Base string for the action and broadcast names and for the status preferences.
    * {@link #getActionPrefix()} returns it with a trailing dot.
    **/
   private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager";

   /** Use with {@link #onStartCommand(android.content.Intent, int, int)} or {@link #onHandleIntent(android.content.Intent)}. **/
   private static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
   private static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
   /**
    * The names from here down are the broadcast actions sent through the LocalBroadcastManager;
    * the ones above are the work actions this service accepts.
    */
   private static final String ACTION_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
   private static final String ACTION_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
   private static final String ACTION_LOAD_FAILED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

   /** Intent extras; note that their prefix differs from {@link #ACTION_PREFIX}. **/
   private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * Only honoured when the expand intent also carries a filename that is not the empty string.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Written on the worker thread during an expand and read on the main thread by onStartCommand
    * and onDestroy, so either can cancel a build that is running.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static so it outlives the service instance, which IntentService destroys once its queue is
    * empty; the next load, expand or save works from it.
    */
   private static Playlist currentPlaylist;

   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
   static Playlist getCurrentPlaylist()              { return currentPlaylist; }

   /** Set when a cancel action arrives; checked while loading and expanding. **/
   private volatile boolean cancelled;
   /**
    * The loader of the most recent load or save, replaced by each one; the main thread stops it by
    * setting its state to STOPPED.
    */
   private volatile Playlist.PlaylistLoader playlistFile;

   /** The current status of the playlist work. Updated with {@link #setStatus(PlaylistStatus)}, which also stores it in the shared preferences. **/
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Every broadcast goes through this manager, so results reach only receivers in the same
    * process.
    */
   private LocalBroadcastManager broadcaster;

   public Audio239652_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio239652_PlaylistManager");
   }

   /**
    * Lets other classes build names that match the ones here, such as the prefix followed by
    * "broadcast.PLAYLIST_LOADED".
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX + ".";
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Must be set before any intent is handled, because every branch of onHandleIntent ends by
      // sending a broadcast.
      broadcaster = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy()
   {
      //Stop an unfinished load unless a save is in progress
      if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
         playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;

      // Cancelled whether the expander is still pending or already running, so an unfinished build
      // on the worker thread can stop.
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Cancel is handled here on the main thread because onHandleIntent runs intents one at a
         // time, so a cancel placed in the queue would wait behind the very load or expand it
         // should stop.
         if (ACTION_CANCEL.equals( intent.getAction() ))
         {
            cancelled = true;

            if (playlistFile != null)
               playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;

            if (expander != null)
               expander.cancel();

            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
         }
      }

      // For an IntentService this queues the intent, the cancel one included, for onHandleIntent.
      return super.onStartCommand( intent, flags, startId );
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals( action ))
         {
            // Set first so that isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            //Load the file
            final String
               filename = intent.getStringExtra(EXTRA_FILENAME);

            // The default is one day: 1000*60*60*24 = 86,400,000 ms. createLoadIntent passes 0
            // instead, which turns the age check in loadPlaylist off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

            if (filename == null || "".equals( filename ))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);

               // A null filename is left out of the error broadcast; the status extra carries
               // ERROR_LOADING.
               broadcastError( filename, null );
            }
            else
            {
               Playlist playlist = loadPlaylist( filename, maxAgeMillis );

               //Report a cancellation so that subscribers stop waiting.
               if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);

                  broadcastError( filename, null );
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        setCurrentPlaylist( playlist );
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                        broadcaster.sendBroadcast( broadcastIntent );
                     }
                  }
                  else
                  {
                     // With no cancellation, the status still holds the reason loadPlaylist left,
                     // such as NOT_FOUND, ERROR_LOADING or STALE, and it is sent in the status
                     // extra.
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction( ACTION_LOAD_FAILED );
                     broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                     broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                     broadcaster.sendBroadcast( broadcastIntent );
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals( action ))
         {
            setStatus(PlaylistStatus.EXPANDING);

            //Expand the current playlist
            final Playlist playlist = getCurrentPlaylist();
            // Reached when no playlist has been loaded or set before the expand.
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError( null, null );
            }
            else
            {
               final String playlistId = playlist.id;

               // Each id defaults to 0, which is not a valid resource id, so callers must supply
               // all four arrays for getStringArray to succeed.
               final int
                  arrFilesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                  arrTitlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                  arrDescResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                  arrTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals( filename )
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               //The expanded playlist, if any
               Playlist newPlaylist = null;

               //Report a cancellation so that subscribers stop waiting.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError( null, playlist.id );
                  return;
               }
               else
               {
                  if (playlist != null )
                  {
                     Resources res = getResources();
                     if (res != null)
                     {
                        // Assigned to the field before the build so the main thread can cancel it.
                        // The new playlist takes its id, title, folder and shuffle and repeat
                        // modes from the current one, and its tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                        expander.path = playlist.folder;
                        if (expander != null)
                        {
                           final String[]
                              arrFiles   = res.getStringArray( arrFilesResId ),
                              arrTitles  = res.getStringArray( arrTitlesResId ),
                              arrDesc    = res.getStringArray( arrDescResId ),
                              arrTrkTypes = res.getStringArray( arrTrackTypesResId );
                           expander.shuffleMode = playlist.shuffleMode;
                           expander.repeatMode = playlist.repeatMode;

                           newPlaylist = expander.addTracks( arrFiles, arrTitles, arrDesc, arrTrkTypes ).build();
                        }
                     }
                  }
               }

               // As with loading, a cancelled expander overrides any playlist it built.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError( null, playlistId );
               }
               else
               {
                  if (newPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);

                     AudioService.onPlaylistExpanded( playlist );

                     if (newPlaylist != null)
                     {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( ACTION_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // The expanded playlist replaces the current one before the broadcast,
                        // whose id extra is the new playlist's id.
                        setCurrentPlaylist( newPlaylist );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                        broadcaster.sendBroadcast( broadcastIntent );
                     }

                     // Runs on the same worker thread after the EXPANDED broadcast, so the status
                     // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                     {
                        savePlaylist( newPlaylist, filename );
                     }
                  }
                  else
                  {
                     // Reached when the resources were null or the build returned null.
                     setStatus(PlaylistStatus.ERROR_EXPANDING);

                     broadcastError( null, playlistId );
                  }
               }
            }
         }
         else if (ACTION_SAVE.equals( action ))
         {
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // savePlaylist sets the status and sends its own broadcasts; a null current playlist
            // or filename ends in ERROR_SAVING.
            savePlaylist( playlist, filename );
         }
         else if (ACTION_CANCEL.equals( action ))
         {
            //See onStartCommand()
         }
      }
   }

   /**
    * Returns a playlist only when the file loads and counts as fresh. Otherwise it returns null
    * and leaves the reason in the status, for onHandleIntent to report.
    */
   private Playlist loadPlaylist(final String filename, long maxAgeMillis)
   {
      playlistFile = new Playlist.PlaylistLoader();

      Playlist playlist = null;
      if (playlistFile != null)
      {
         try
         {
            //Load the Playlist
            final long now = System.currentTimeMillis();
            playlistFile.load( Audio239652_PlaylistManager.this, filename );

            //Don't continue if cancelled or failed
            if (playlistFile.isCancelled() || playlistFile.hasFailed())
            {
               //exit
               if (playlistFile.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
               //Check the age of the file to see if it needs to be expanded
               final long age = now - playlistFile.timestamp;
               // Example: with a max age of 86,400,000 and a file saved two days earlier, age is
               // 172,800,000, which is more than the maximum, so the status becomes STALE and null
               // is returned. A negative age, from a timestamp later than now, also counts as
               // stale. A max age of 0 or less means the file is never stale.
               boolean expandIfNecessary = maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis);
               if (!expandIfNecessary)
               {
                  playlist = playlistFile.getPlaylist( this );

                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded( playlist );
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            // Any other I/O failure; a missing file is caught above as NOT_FOUND.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // Only set once the write has finished, so invalid arguments and an IOException both fall
      // through to the single error report below.
      boolean saved = false;
      if (playlist != null && filename != null && !"".equals( filename ))
      {
         setStatus(PlaylistStatus.SAVING);

         // The field is replaced so that onDestroy can see this loader's isSaving state.
         playlistFile = new Playlist.PlaylistLoader( playlist );
         if (playlistFile != null)
            try
            {
               playlistFile.save( Audio239652_PlaylistManager.this, filename );

               setStatus(PlaylistStatus.SAVED);

               //Only return as saved if we successfully saved the playlist
               saved = true;
               final Intent intent = new Intent();
               intent.setAction( ACTION_SAVED );
               intent.addCategory( Intent.CATEGORY_DEFAULT );
               intent.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast( intent );
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
      }

      if (!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError( filename, null );
      }
   }

   /**
    * The field feeds the status extra of the broadcasts, so callers set it before calling
    * broadcastError.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("STATUS", status.name());
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value, even from another component.
            prefsEditor.commit();
         }
      }
   }

   /**
    * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN if no
    * status has been stored. valueOf succeeds as long as only setStatus writes the key, since it
    * stores enum names.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A max age of 0 turns off the staleness check, so any file that reads without error becomes
    * the current playlist, whatever its age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audio239652_PlaylistManager.class );
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

      return loadIntent;
   }

   /**
    * Null arguments are left out as extras, so receivers must check that an extra is present
    * before using it.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction( ACTION_ERROR );
      intent.addCategory( Intent.CATEGORY_DEFAULT );

      intent.putExtra( EXTRA_STATUS, status.name() );
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

      broadcaster.sendBroadcast( intent );
   }
}
