/*
 * Runs playlist loading, track expansion and saving one request at a time on a background worker
 * thread, and reports each outcome through local broadcasts. Load, expand and save intents reach
 * onHandleIntent, while cancel intents are caught in onStartCommand on the main thread so they can
 * stop a loader or expander that is still busy. The result of a load or expand is kept in a static
 * field, so a later expand or save acts on whatever a previous load, expand or setCurrentPlaylist
 * left there. Each status change is also written to private shared preferences, where other
 * components read it through getStatus.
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

public class Audio41014_PlaylistManager extends IntentService {
  /**
   * Shared by the action and broadcast names and returned by getActionPrefix; the extra keys below
   * use a different prefix without the Audio41014 segment, so receivers must use those constants
   * and cannot build keys from this prefix.
   */
  private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
  static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Replaced by every loadPlaylist and savePlaylist call, so it refers to a loader or a saver
   * depending on the last request; volatile because onStartCommand and onDestroy touch it on the
   * main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Static so the playlist outlives this service instance, which an IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;


  private LocalBroadcastManager localBroadcastManager;

  /**
   * Set only by a cancel intent and never cleared in this instance.
   */
  private volatile boolean cancelled;

  /**
   * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its name,
   * and onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio41014_PlaylistManager() {
    super("Audio41014_PlaylistManager");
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
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running the loader is left unmarked, so destroying the service marks only a
    // load in progress as STOPPED, not a write.
    if ( status != PlaylistStatus.SAVING
        && playlistLoader != null
        && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending())
        playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        if (playlistExpander != null)
          playlistExpander.cancel();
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
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when the extra is absent;
        // createLoadIntent always supplies 0, which turns off expiry in loadPlaylist.
        long maxAgeMilliseconds = 1000 * 60 * 60 * 24; // one day
        maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          savePlaylistError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Checked after the load returns, so a cancelled load drops even a playlist it already
          // built and leaves currentPlaylist unchanged.
          if ( cancelled
              || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            savePlaylistError(filename, null);
          } else {
            // A null result carries the status loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell these cases apart.
            if (playlist == null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            } else if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast is sent, so a receiver calling getCurrentPlaylist
              // sees the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          savePlaylistError(null, null);
        } else {
          // Each missing resource id defaults to 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving, but a null filename passes this test, so that save
          // then ends in ERROR_SAVING inside savePlaylist.
          boolean saveAfterExpanding = false;
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            savePlaylistError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
              // The expander copies id, title, folder, album and artist from the current playlist,
              // then adds tracks from the four string arrays read from resources.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              playlistExpander.path = playlist.folder;
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.album = playlist.album;
                playlistExpander.artist = playlist.artist;
                expandedPlaylist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // The expander can be cancelled from the main thread while it builds; in that case the
          // expanded result is dropped and currentPlaylist is kept.
          if ( playlistExpander != null && playlistExpander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            savePlaylistError(null, playlist.id);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the playlist as it was before expansion, while
              // currentPlaylist is switched to the expanded one just below.
              AudioService.onPlaylistExpanded(playlist);
              // send broadcast
              if (expandedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving here goes through savePlaylist, so the status moves from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING, and a second broadcast follows.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              savePlaylistError(null, playlist.id);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
        // ERROR_SAVING plus an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file's age
   * passes the limit, setting the status on each path.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Captured before load so that the time spent reading does not count toward the file's
        // age.
        long currentMillis = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled load that did not fail returns null and leaves the status at LOADING;
        // onHandleIntent detects it through isCancelled.
        if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
          if (playlistLoader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        } else {
          // Example: a maxAge of 86,400,000 and a timestamp 90,000,000 ms old give STALE; a
          // timestamp in the future gives a negative age and is also STALE; a maxAge of zero or
          // less skips the check.
          long fileMillisAge = currentMillis - playlistLoader.timestamp;
          if ( maxAgeMilliseconds > 0 && (fileMillisAge < 0 || fileMillisAge > maxAgeMilliseconds) ) {
            // Expire the playlist
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the shared loader makes cancel and onDestroy act on this saver, though onDestroy
      // leaves it alone because the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          savePlaylistError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      savePlaylistError(filename, null);
    }
  }

  /**
   * The field is updated before the preferences, so broadcasts report the new status even if
   * preferences are unavailable; commit writes synchronously, so getStatus sees the value at once.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putString(PREFS_STATUS, status.name());
    editor.commit();
  }

  /**
   * Gives UNKNOWN when nothing has been stored; stored values come only from setStatus as enum
   * names, which valueOf maps back.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs == null) return defaultStatus;
    if (!prefs.contains(PREFS_STATUS)) return defaultStatus;
    return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, defaultStatus.name()));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent =
        new Intent(ACTION_LOAD, null, context, Audio41014_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Only sends BROADCAST_ERROR and stores nothing; it reports the current status field, so callers
   * call setStatus first, and a null filename or id leaves that extra out.
   */
  private void savePlaylistError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Lets other components build filters for the broadcast actions, which all begin with this
   * prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
