/*
 * Runs playlist work off the main thread: a load reads a saved playlist through
 * Playlist.PlaylistLoader and checks how old it is, an expand builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander, and a save writes a playlist back to a
 * file. A static current playlist carries the result of a load into a later expand or save, so one
 * must be loaded or set before either of those can succeed. Each step records its status in a
 * volatile field and in private shared preferences, where static helpers read it from other
 * components. Outcomes go out as local broadcasts. Cancel requests are caught as they arrive and
 * set flags that the worker checks between steps.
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

// Loads, expands and saves playlists on a worker thread and broadcasts the outcome locally.
public class Audio239665_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * accessors below; it is replaced only after a successful, uncancelled load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and read by the worker; nothing in this class
     * resets it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for both loading and saving, so onDestroy uses the status to tell which job
     * it belongs to.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * setStatus writes the status name under this file and key, and getStatus reads the same pair
     * from any context.
     */
    final static String PREFS = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager";
    final static String STATUS_KEY = "STATUS";

    /**
     * Action and broadcast names share the prefix returned by getActionPrefix; the extra keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio239665_PlaylistManager() {
        super("Audio239665_PlaylistManager");
    }

    /**
     * Lets callers supply the playlist that the next expand or save will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from the worker methods goes through this instance, which the
        // framework creates here before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is still running or pending is stopped by setting its state to STOPPED, but
        // not while the status is SAVING, so a save in progress keeps going; a running or pending
        // expand is cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String mAction = intent.getAction();
            if (ACTION_CANCEL.equals(mAction)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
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
            final String mAction = intent.getAction();

            // An absent or empty filename ends the load at once with ERROR_LOADING and an error
            // broadcast.
            if (ACTION_LOAD.equals(mAction)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Checked after loading returns. A cancel reports CANCELLED_LOADING even if a
                // playlist was read, so the current playlist is left as it was.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(mAction)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works on a snapshot of the current playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast that carries only the status.
                final Playlist playlistToExpand = currentPlaylist;
                Resources resources = null;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // The caller passes four string-array resource ids, which are handed to
                    // addTracks in this order: files, titles, descriptions, track types.
                    final int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only if the flag is set and the filename is not empty.
                    // For example, a filename of "" gives false even when the flag is true. A null
                    // filename can still request a save, which savePlaylist then rejects with
                    // ERROR_SAVING.
                    final boolean save = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander is built from the snapshot's id, title, folder and
                            // description and kept in the field, so a cancel or onDestroy can
                            // reach it while addTracks and build run.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            playlistExpander.path = playlistToExpand.folder;
                            if (playlistExpander != null) {
                                final String[] files = resources
                                        .getStringArray(filesArray),
                                        titles = resources.getStringArray(titlesArray),
                                        descriptions = resources.getStringArray(descriptionsArray),
                                        trackTypes = resources.getStringArray(trackTypesArray);
                                playlistExpander.description = playlistToExpand.description;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is caught here and reported with the
                    // playlist id instead of publishing the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist as it was before expanding; the
                        // expanded one becomes current only just before the broadcast.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see the
                        // expansion whether or not the save then succeeds.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(mAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(mAction)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null and the status records why. The new loader is stored
     * in the field so cancel requests can stop it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                playlistStore.load(Audio239665_PlaylistManager.this, filename);
                if (playlistStore.isCancelled()
                        || playlistStore.hasFailed()) {
                    // A cancelled load that did not fail leaves the status at LOADING;
                    // onHandleIntent then reports CANCELLED_LOADING.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAge 86400000 and a timestamp 90000000 ms old, fileAge exceeds maxAge and
                // the result is STALE. A timestamp in the future gives a negative age and is also
                // STALE. A maxAge of 0 or less skips the check.
                final long fileAge = now - playlistStore.timestamp;
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = playlistStore.getPlaylist(Audio239665_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader in the field; the SAVING status set just above stops onDestroy
            // from halting this save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(Audio239665_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the preferences. commit is synchronous, so the new status is stored
     * before the next step runs and other components can read it through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The value stays after the service stops, so
     * this and the helpers below report the last status written, not whether work is running now.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand is the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expand is the last recorded step.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    // A maximum age of 0 accepts the saved playlist regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit load intent for this service; the outcome arrives later as one of the
        // local broadcasts, not as a return value.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio239665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell the kind of
     * failure apart; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The common prefix of the action and broadcast names, so receivers can match them without the
     * private constants; it does not match the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.";
    }
}
