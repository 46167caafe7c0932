/*
 * Runs playlist work on a background thread: it loads a playlist file, expands a loaded playlist
 * with tracks from resource arrays, and saves a playlist, then reports each outcome by local
 * broadcast. onHandleIntent picks the work by intent action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a larger playlist through a PlaylistExpander
 * and can then save it, and SAVE writes the current loaded playlist. The static loadedPlaylist is
 * the state these steps share: successful LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it, so they need a prior load or setLoadedPlaylist. Every status change is also written to
 * shared preferences, where the static query methods read it. A CANCEL intent is handled at once
 * in onStartCommand on the main thread, which stops whatever loader or expander the worker thread
 * is using.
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

public class Audio239641_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.";
    private static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER = "com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    /**
     * Static so the playlist outlives this service instance; an IntentService stops itself once
     * its queue is empty, and a later EXPAND or SAVE runs on a new instance.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread and read when building broadcasts; setStatus keeps it equal to
     * the persisted STATUS preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch the same objects the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader      playlistStore;
    private volatile Playlist.PlaylistExpander    playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean             cancelled;

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    public Audio239641_PlaylistManager() {
        super("Audio239641_PlaylistManager");
    }


    @Override public void onCreate() {
        super.onCreate();
        // Must be created before any intent is handled, because every branch of onHandleIntent can
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override public void onDestroy() {
        // A save in progress is left to finish; only loading is stopped.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistStore != null) && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so CANCEL takes effect at once instead
        // of waiting behind work already queued.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handle action in the provided background thread with the provided parameters.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;

            // *** LOAD - Load the specified Playlist file. - ***
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age of the loaded playlist is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
                // Verify that we have a valid playlist filename before trying to load it.
                if ((filename != null) && !"".equals(filename)) {
                    // loadPlaylist sets the status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
                    // may return null.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // If this service, the loader or the expander was cancelled, then notify any listeners
                    // that we cancelled this operation.
                    final boolean weCanProceed = !this.cancelled
                            && ((this.playlistStore == null)
                               || !this.playlistStore.isCancelled())
                            && ((this.playlistExpander == null)
                               || !this.playlistExpander.isCancelled());
                    // Cancellation wins even if a playlist came back, so a cancelled load never
                    // replaces loadedPlaylist.
                    if (!weCanProceed) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // If we successfully loaded this playlist, then notify any listeners.
                    else if (playlist != null) {
                        if (playlist != null) { // we have a valid playlist
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when a load succeeds.
                            Audio239641_PlaylistManager.loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // We weren't able to load this playlist.  Notify any listeners.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE
                        // when the file is older than maxAgeMillis, or NOT_FOUND.
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Notify any listeners that we failed to load the playlist because they didn't give us
                    // a filename for the saved playlist file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case the error broadcast carries no
                    // filename.
                    broadcastError(filename, null);
                }

            } else
            // *** EXPAND - Expand a previously loaded playlist with the provided data. - ***
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist.
                final Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    // Get the data for expanding the loaded playlist from the Intent's extras.
                    final String playlistId = unexpandedPlaylist.id;
                    // A missing resource extra defaults to 0, so the caller has to supply all four
                    // array IDs.
                    final int     filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int     descsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int     typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still gives save == true when the flag is set, for example
                    // filename null and flag true; savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource arrays are read, so a CANCEL that came in first
                    // skips the whole expansion.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        playlist = null;
                        final Resources r = getResources();
                        if (r != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks or build is running.
                            this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            playlistExpander.path = unexpandedPlaylist.folder;
                            if (this.playlistExpander != null) {
                                // Load the track files, titles, descriptions and types from the resource arrays.
                                final String[] files        = r.getStringArray(filesResId);
                                final String[] titles       = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descsResId);
                                final String[] types        = r.getStringArray(typesResId);
                                // Add the specified tracks to the playlist and expand it.
                                playlist = this.playlistExpander
                                        .addTracks(files,
                                                   titles,
                                                   descriptions,
                                                   types)
                                        .build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is checked before success so that a cancelled expansion is
                    // never published as loadedPlaylist.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The original, unexpanded playlist object is passed here, not the built
                        // one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio239641_PlaylistManager.loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                        // The playlist is ready to save.
                        if (save) {
                            // Runs on the same thread after the EXPANDED broadcast, so listeners
                            // see EXPANDED before SAVED or the save error.
                            savePlaylist(playlist, filename);
                        }
                    }
                    // We were unable to expand the playlist.  Note this and notify any listeners.
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                // We weren't given a playlist to expand.
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else
            // *** SAVE - Save a newly-created playlist. - ***
            if (ACTION_SAVE.equals(action)) {
                // The playlist is ready to save.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds; if it is null, savePlaylist broadcasts
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else
            // *** CANCEL or UNKNOWN ACTION TYPE - Ignore this request. - ***
            if (ACTION_CANCEL.equals(action)) {
                // Ignore this request.
            }
        }
    }


    /**
     * Load the specified {@link Playlist} file.
     *
     * @param filename name of the playlist file to load.
     * @param maxAgeMillis maximum age of the playlist file; zero or less accepts any age.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This local shadows the static field; loading never touches loadedPlaylist itself, and
        // the caller decides whether to publish the result.
        Playlist loadedPlaylist = null;
        // Stored in the field so that a CANCEL or onDestroy can stop this loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Sampled before loading, so the time spent reading the file does not count toward
                // its age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Don't load the playlist if it fails the max age requirement.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago gives
                    // STALE. A timestamp in the future (negative age) also counts as stale, and
                    // maxAgeMillis 0 skips the check entirely.
                    final long fileAgeMillis = currentTimeMillis - playlistStore.timestamp;
                    if ((maxAgeMillis > 0) &&
                        ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A cancelled loader sets no status and returns null; the caller's
                        // cancellation check reports it.
                        loadedPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to the
     * ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSucceeded = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            // While the status is SAVING, onDestroy does not stop playlistStore.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left over from a LOAD, so a later cancel reaches this save
            // instead.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saveSucceeded = true;
                setStatus(PlaylistStatus.SAVED);
            }
            catch (IOException e) {
                e.printStackTrace();
                saveSucceeded = false;
            }
        }
        if (saveSucceeded) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(localIntent);
        } else {
            // We weren't able to save this playlist.  Note this and send a broadcast so that anyone can find out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() writes synchronously, so a component that calls getStatus right after sees the new
     * value. Every caller is on the worker thread, where the blocking disk write does no harm.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        this.status = nextStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, nextStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN if no status was ever written. Stored values come only from setStatus via
     * name(), so valueOf can map them back. Because the value persists, it keeps the last status
     * written even after the service has stopped.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can query it
     * without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * A max age of 0 turns off the staleness check, so a file of any age loads; the one-day
     * default applies only to intents that leave out this extra.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }


    /**
     * The current status is attached so that receivers can tell a cancellation from a failure; the
     * filename and the playlist ID are added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }


    public static String getActionPrefix() { return ACTION_PREFIX; }
}
