/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * reporting each outcome through local broadcasts and a status that is also saved in
 * SharedPreferences. LOAD reads a playlist file with Playlist.PlaylistLoader and, when it is fresh
 * enough, makes it the static current playlist. EXPAND adds tracks from four string-array
 * resources to that current playlist with Playlist.PlaylistExpander, and can then save the result.
 * SAVE writes the current playlist to a file. CANCEL is caught on the main thread in
 * onStartCommand, which sets a flag and stops the loader and expander that the worker checks after
 * each stage.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239631_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.";
    /**
     * Set once in onCreate; every broadcast from this service goes through it, so they are
     * delivered only inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameters and Results
    private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Read only by LOAD; a value of zero or less turns off the freshness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are resource ids of string arrays, read only by EXPAND; all
     * four must be supplied, since a missing one is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers learn why a
     * job ended.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrored to SharedPreferences by setStatus; volatile because onDestroy reads it on the main
     * thread while jobs change it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and stopped from the main thread by onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistStore;   // Handles load and save operations
    /**
     * Replaced by each EXPAND job, so a cancel reaches only the expansion that is running now.
     */
    private volatile Playlist.PlaylistExpander expander;       // Builds the expanded playlist
    /**
     * Set on the main thread by a CANCEL intent and checked by LOAD and EXPAND on the worker
     * thread.
     */
    private volatile boolean cancelled;             // Cancel requested

    // The playlist currently in use.
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives each service instance, which is destroyed once its queue is
     * empty; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio239631_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio239631_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load in progress but leaves a running save to finish, since status is SAVING for
        // the whole of savePlaylist; a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING  // leave a save in progress alone
                && playlistStore != null
                && (playlistStore.isLoading()
                    || playlistStore.isSaving()) ) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before the intent is queued for onHandleIntent
        if (  intent != null
           && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id ends the service even if other intents are still
            // queued, which leads on to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, sent when the process is restarted, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the work starts, so isLoadingOrExpanding reports true
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000*60*60*24 = 86,400,000 ms; createLoadIntent sends 0
                // instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns; any of the three signals
                    // discards even a loaded playlist and ends as CANCELLED_LOADING.
                    if ( cancelled
                       || (playlistStore != null && playlistStore.isCancelled())
                       || (expander != null && expander.isCancelled())
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // Send a broadcast to let listeners know
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist already sees the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send a broadcast to let listeners know
                        Intent broadcastIntent = new Intent();
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever the current playlist is, so a load must come first;
                // with none it ends as ERROR_EXPANDING and the broadcast carries no ids.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    // The id is kept in a local so the error broadcasts below can name the base
                    // playlist.
                    String basePlaylistId = basePlaylist.id;
                    // Resource ids of the string arrays used to expand the playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, but savePlaylist then turns it away with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any work starts, so a cancel that arrives early stops the job
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is put in the field so that onStartCommand and
                            // onDestroy can cancel this run; its path is taken from the base
                            // playlist's folder.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            expander.path = basePlaylist.folder;
                            if ( expander != null ) {
                                // The four arrays are handed to addTracks together, and build()
                                // then returns the expanded playlist.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during addTracks or build is reported
                    // here instead of a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed basePlaylist here, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);    // let the audio service know
                        // Send a broadcast to let listeners know
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the broadcast on the same worker thread, so the
                        // saved status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; a null playlist or a missing filename ends as
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and was fresh, otherwise null, with the
     * reason left in status. Example: if maxAgeMs is 86,400,000 and the stored timestamp is
     * 100,000,000 ms before now, ageMs is larger than maxAgeMs, so the result is STALE and null.
     * With maxAgeMs 0, any age is accepted. A timestamp later than now gives a negative ageMs,
     * which counts as stale unless maxAgeMs is 0 or less.
     */
    private Playlist loadPlaylist(String path, long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field before loading so that a cancel from the main thread can stop this
        // load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, path);
                // Read the playlist only if it is fresh enough
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMs = (now - playlistStore.timestamp);
                    if ( (maxAgeMs <= 0)
                            || (ageMs >= 0 && ageMs <= maxAgeMs) ) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus( PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the next one or NOT_FOUND would be reported as ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its inputs, writes the playlist through a new PlaylistLoader, then sends
     * PLAYLIST_SAVED with the path, or an error broadcast if writing fails. It does not check the
     * cancelled flag.
     */
    private void savePlaylist(Playlist basePlaylist, String path) {
        if ( basePlaylist == null
                || path == null
                || "".equals(path) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Because status is SAVING while this store is in the field, onDestroy lets the save
        // finish.
        playlistStore = new Playlist.PlaylistLoader(basePlaylist);
        if ( playlistStore == null ) {
            return;
        }

        try {
            playlistStore.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, path);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Updates the field and then saves the status name under "STATUS"; commit() writes
     * synchronously, so a getStatus call that follows sees the new value. The preference file name
     * must match the one in getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs == null ) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }
    /**
     * Returns UNKNOWN when no status has ever been saved; otherwise it returns the last saved
     * status, even after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs == null ) {
            return status;
        }
        if ( prefs.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * These helpers read the saved status rather than the field, so they work from any context
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent whose max age of 0 turns off the freshness check, so a file
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio239631_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, path);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The status extra is the field as it is at send time, so callers set the status first; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast to let listeners know
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
