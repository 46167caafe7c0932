/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status name kept in shared preferences.
 * onHandleIntent dispatches on the intent action. Load reads a file through a PlaylistLoader and
 * checks its age; expand rebuilds the current playlist from four string-array resources through a
 * PlaylistExpander and may then save it; save writes the current playlist. The static
 * currentPlaylist is shared with other components and is replaced after a successful load or
 * expand. Cancel requests are handled on the main thread in onStartCommand, which stops whichever
 * loader or expander the worker is using through the volatile fields.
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
 * A background service for loading, expanding and saving Playlists.
 */
public class Audio239647_PlaylistManager extends IntentService {
    /**
     * The Playlist most recently loaded or expanded by this Service, or set by
     * {@link #setCurrentPlaylist(Playlist)}.
     */
    private static Playlist currentPlaylist;
    /**
     * Lets external components replace the current {@link #currentPlaylist}.
     *
     * @param p the new currentPlaylist
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // Returns null until a load succeeds, an expand succeeds or a caller sets a playlist.
        return currentPlaylist;
    }
    /**
     * Used for loading and saving Playlist files off the UI thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Used for expanding Playlists off the UI thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Manages communication with other components.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;
    /**
     * The status code representing the current state of this Service, saved in
     * SharedPreferences so that it persists across this object's lifecycles and
     * is accessible to other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the worker thread that IntentService creates to run
     * onHandleIntent.
     */
    public Audio239647_PlaylistManager() {
        super("Audio239647_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is obtained before any intent is handled, because every result and error
        // message is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader's state is left untouched. In every other status,
        // a loader that is running or pending is marked STOPPED.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        // The expander is cancelled whatever the status is.
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel takes effect at once instead of waiting behind the running job.
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel sets the flag that the load and expand paths check and stops the current
            // loader and expander. Nothing in this class clears the flag, so every later load or
            // expand handled by this instance reports cancellation.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it matches none of the handled actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                /* Load Playlist from disk. */
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maximumAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A missing name sends the error without a filename extra, because broadcastError
                // skips null. An empty name sends the empty string as the filename.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns a
                // playlist only in the FRESH case.
                Playlist loadedPlaylist = loadPlaylist(fileName, maximumAge);
                // Cancellation outranks a loaded result. Any of these leads to CANCELLED_LOADING
                // and discards the playlist without touching currentPlaylist: the flag, a
                // cancelled loader, or an expander kept from an earlier expand that was cancelled.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null
                            && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    if(loadedPlaylist == null) {
                        Intent resultMsg = new Intent();
                        resultMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        resultMsg.putExtra(EXTRA_STATUS, status.name());
                        resultMsg.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(resultMsg);
                    } else {
                        if(loadedPlaylist != null) {
                            Intent resultMsg = new Intent();
                            resultMsg.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new value.
                            currentPlaylist = loadedPlaylist;
                            resultMsg.putExtra(EXTRA_FILENAME, fileName);
                            resultMsg.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                            broadcastManager.sendBroadcast(resultMsg);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                /* Expand the currently loaded Playlist. */
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so the whole expansion works on one
                // object even if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                String lastPlaylistId = null;
                if(playlist != null) {
                    lastPlaylistId = playlist.id;
                    // A missing ID extra defaults to 0. No resource has ID 0, so getStringArray
                    // throws Resources.NotFoundException for it.
                    final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null name with the flag set still gives save
                    // = true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            final Resources res = getResources();
                            if(res != null) {
                                // A new expander is made for each request and kept in the field,
                                // so onStartCommand and onDestroy can cancel it while addTracks
                                // and build run.
                                playlistBuilder =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                playlistBuilder.path = playlist.folder;
                                if(playlistBuilder != null) {
                                    final String[] files = res.getStringArray(fileNamesId);
                                    final String[] trackTitles = res.getStringArray(trackTitlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] trackTypes = res.getStringArray(trackTypesId);
                                    // Repeat and shuffle are carried over to the expanded playlist.
                                    playlistBuilder.repeatMode = playlist.repeatMode;
                                    playlistBuilder.shuffleMode = playlist.shuffleMode;
                                    expandedPlaylist = playlistBuilder.addTracks
                                        (files, trackTitles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins even if build returned a playlist.
                    // lastPlaylistId names the unexpanded playlist in the error.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, not the expanded one,
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if(expandedPlaylist != null) {
                            Intent resultMsg = new Intent();
                            resultMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultMsg.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultMsg);
                        }
                        // Saving runs after the broadcast in this same request, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist reports its own result. A null currentPlaylist or a missing or
                // empty name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maximumAge) {
        Playlist loadedPlaylist = null;
        // A new loader is made for each call and held in the field, so a cancel from the main
        // thread can mark it STOPPED while load is still running.
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                final long thisTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled load returns null and leaves the status at LOADING; onHandleIntent
                // then reports CANCELLED_LOADING.
                if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if(playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                // With the one-day default of 86400000 ms, a timestamp 90000000 ms before the
                // clock reading gives an age above the limit, so the file is STALE. A future
                // timestamp gives a negative age and is also STALE. A maximumAge of 0 or less
                // skips the check, and createLoadIntent passes 0.
                long age = thisTimeMillis - playlistFile.timestamp;
                if(maximumAge > 0 &&
                        (age < 0 || age > maximumAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent updates currentPlaylist and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name skips straight to the ERROR_SAVING broadcast
        // below.
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a loader wrapping the playlist. While the status is SAVING,
            // onDestroy leaves it running, but a cancel request still marks it STOPPED.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent resultMsg = new Intent();
                resultMsg.setAction(BROADCAST_PLAYLIST_SAVED);
                resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
                resultMsg.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(resultMsg);
                // Returning here is the only way to avoid the ERROR_SAVING path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus s) {
        // The field is set before the stored name. commit blocks until the write finishes, so the
        // stored status is updated before any broadcast that follows.
        status = s;
        final SharedPreferences prefs =
            Audio239647_PlaylistManager.this.
                getSharedPreferences
                    ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager",
                        Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PREFERENCE_STATUS, s.name());
                edit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.
                getSharedPreferences
                    ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager",
                        Context.MODE_PRIVATE);
        if(prefs != null) {
            // Without a stored value the result is UNKNOWN. valueOf throws
            // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
            if(prefs.contains(PREFERENCE_STATUS)) {
                s = PlaylistStatus.valueOf(
                    prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /* Outside components can use the return values and check the broadcast messages
       to determine the status of this Service. */
    static boolean isExpanding(ContextWrapper context) {
        // This is true only while an expand is running, not while a load is running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        // An expand also counts as loading.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        // An expand also counts as saving, since it may end with a save.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The age limit of 0 disables the staleness check, so any file that loads without error is
     * accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio239647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra comes from the field, so each caller sets the status before calling this.
     */
    private void broadcastError(final String fileName, String playlistId) {
        Intent resultMsg = new Intent();
        resultMsg.setAction(BROADCAST_ERROR);
        resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
        resultMsg.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            resultMsg.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            resultMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultMsg);
    }

    /**
     * This key is stored in the preference file that setStatus and getStatus both open by the same
     * literal name.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILES_RES_ID =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.SAVE";
    private static final String EXTRA_STATUS =
        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String ACTION_CANCEL =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The prefix matches the start of every action and broadcast name in this class, but not the
     * extra keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.";
    }
}
