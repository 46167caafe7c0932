/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A cancel request is caught on the main thread in
 * onStartCommand, where it raises flags and stops the loader or expander that the worker checks
 * once its current step returns. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, expand reads it as input, and save writes it out. Each status change is held
 * in a volatile field and also committed to shared preferences, so the static status queries can
 * read it from any context without the service instance.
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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Radio62091_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; the loader and expander are kept here so a cancel can reach the
     * object doing the work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance: it holds the last playlist loaded or expanded
     * and is what EXPAND and SAVE act on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio62091_PlaylistManager() {
        super("Radio62091_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; // May return null.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this; the service calls onCreate before it handles any
        // intent, so it is set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Let SAVING complete; a running load is stopped otherwise. A running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isLoading())) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect right away
        // instead of waiting behind the work it is meant to stop; the intent is still queued by
        // super and then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.STOPPED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent
     * @see Playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit; createLoadIntent passes 0, which turns
                // the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                // A null filename yields an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation from any of the three sources wins even when a playlist was
                    // loaded, so currentPlaylist keeps its old value and a CANCELLED_LOADING error
                    // goes out.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a load that succeeds and is
                                // not cancelled.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion works on one playlist even if the static field
                // changes meanwhile.
                Playlist toBeExpanded = currentPlaylist;
                if (toBeExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The id is kept apart so the error broadcasts below can name the playlist even
                // when no expanded one was built.
                String tempPlaylistId = toBeExpanded.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Resources resources;
                // Saving happens only when the caller asked for it and the filename is not the
                // empty string.
                boolean saveExpandedPlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpanded.id);
                    return;
                } else if ((resources = getResources()) != null) {
                    // A fresh expander for each request; storing it in the field lets
                    // onStartCommand and onDestroy cancel it while addTracks runs.
                    expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
                    expander.path = toBeExpanded.folder;

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.title = toBeExpanded.title;
                        expander.description = toBeExpanded.description;
                        expander.category = toBeExpanded.category;

                        // The four resource arrays go to addTracks in the order files, titles,
                        // descriptions, track types, and build() yields the expanded playlist.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked before success, so a playlist built after a cancel is dropped and the
                // error names the original playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion; the expanded
                    // one only reaches listeners through the broadcast below.
                    AudioService.onPlaylistExpanded(toBeExpanded);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread right after the broadcast, so the
                    // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, tempPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at the time; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                final Playlist parameter = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(parameter, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * @param filename file to load.
     * @param maxAgeMillisec Files older than this number of msec are stale; 0 or less means no limit.
     * @return null if no playlist loaded for any reason, such as FileNotFound or IOException.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist loadedPlaylist = null;

        // Replaces the field so a cancel reaches this load; if the loader was cancelled without
        // failing, the status stays LOADING here and onHandleIntent sets CANCELLED_LOADING.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began.
                long now = System.currentTimeMillis(); // now
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing loaded.
                    if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                } else {
                    long ageMillisec = now - loader.timestamp;
                    // With the one-day default of 86,400,000 ms and a timestamp two hours old, the
                    // age is 7,200,000 ms and the playlist is FRESH; a timestamp later than now
                    // gives a negative age and is STALE unless the limit is 0 or less.
                    if (maxAgeMillisec <= 0 || ((ageMillisec >= 0) && ageMillisec <= maxAgeMillisec)) { // age in range.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException extends IOException, so it has to be caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Save given playlist to the given filename.
     *
     * @param playlist Playlist to be saved.
     * @param filename The name of an existing playlist or one to be created or overwritten.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected before any loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, replacing any loader left from
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Stores the status in memory and in shared preferences.
     *
     * @param newStatus
     * @see Radio62091_PlaylistManager#getStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pl_mngr_prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pl_mngr_prefs != null) {
            SharedPreferences.Editor editor = pl_mngr_prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that follows any setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last stored status from shared preferences.
     *
     * @return the stored status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Every stored name comes from an enum constant through setStatus, so valueOf finds a
        // match; with no stored key the result is UNKNOWN.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pl_mngr_prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pl_mngr_prefs != null &&
                pl_mngr_prefs.contains(SHARED_PREF_KEY_STATUS)) {
            String savedStatusName = pl_mngr_prefs.getString(
                    SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(savedStatusName);
        }

        return returnStatus;
    }

    /**
     * These helpers read the persisted status rather than the in-memory field, so they work from
     * components that do not hold the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) ||
               (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) ||
               (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Action and broadcast names are built on this prefix, so receivers can match them with the
     * same call.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.";
    }

    static Intent createLoadIntent(Context parent, String filename) {
        Intent requestPlaylistIntent = new Intent(Radio62091_PlaylistManager.ACTION_LOAD, null,
                parent, Radio62091_PlaylistManager.class);
        requestPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the loaded playlist is never treated as stale.
        requestPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return requestPlaylistIntent;
    }

    /**
     * ACTION_CANCEL is handled in onStartCommand; the other three are handled on the worker thread
     * in onHandleIntent.
     */
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME     = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outgoing broadcasts; failures of any kind use ACTION_ERROR, except a load that returns no
     * playlist, which uses PLAYLIST_NOT_LOADED.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = // Failed to load.
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Shared preferences file that holds the last status under SHARED_PREF_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Sends the current status field, so each caller sets the error status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
