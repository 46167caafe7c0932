/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * rejects it when it is missing, failed or older than a maximum age, EXPAND builds a new playlist
 * from four string-array resources, and SAVE writes the current playlist to a file. The loaded or
 * expanded result is kept in the static currentPlaylist, which other components read through
 * getCurrentPlaylist, and each outcome is announced with a local broadcast carrying the filename,
 * playlist id or status. Every status change goes both to a volatile field and to private shared
 * preferences, so activities can poll it through getStatus and the is* helpers. CANCEL is handled
 * on the main thread in onStartCommand, which stops the current loader and expander and sets a
 * flag the worker checks between steps. EXPAND needs a playlist already set by LOAD or
 * setCurrentPlaylist, otherwise it reports ERROR_EXPANDING.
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
 * An {@link IntentService} that handles asynchronously loading the Audio239649 playlist and expanding it.
 * Helper methods are provided for starting loads and checking the status for use in the activity.
 */
public class Audio239649_PlaylistManager extends IntentService {

    // Load action params: FILENAME, MAX_AGE_MILLISECS
    public static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Save action params: FILENAME
    public static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.SAVE";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Expand action params: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
    public static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Broadcast actions: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, ERROR
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String PREFERENCES_NAME = "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager";
    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the static getter and setter; it is replaced only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy read or change them on the main thread while onHandleIntent uses them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by CANCEL and never reset, so any LOAD or EXPAND still queued in this same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio239649_PlaylistManager() {
        super("Audio239649_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name; the EXTRA_ names do not carry the
     * Audio239649 part.
     */
    static public String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible." + "Audio239649" + ".PlaylistManager.";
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
        // Created here because the service Context is not ready in the constructor; every
        // broadcast below relies on this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running while the status is SAVING, so destroying the
        // service does not mark a save as stopped; only a pending or running load is set to
        // STOPPED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to be caught here on the main thread: onHandleIntent handles queued intents
        // one at a time, so a CANCEL queued behind a long load would only be seen after that load
        // finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super below and so gets queued, but
                // onHandleIntent does nothing for it.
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
                // Written first so pollers see LOADING for the whole load, including the early
                // error return for a bad filename.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86,400,000 ms (24 hours) count as stale;
                // createLoadIntent passes 0 to turn the age check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Sanity check
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylistFile(filename, maxAgeMilliseconds);

                // Checked after the load returns, so a cancel that arrives during the load still
                // turns the result into CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast success
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // Couldn't load file: signal that it's not loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylistFile set, typically NOT_FOUND, STALE
                    // or ERROR_LOADING, which lets the receiver choose to expand from resources
                    // instead.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand
                final Playlist playlist = getCurrentPlaylist();

                // Sanity check
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get bundle resources
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Optional directives on what to do after expanding
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still allows the flag, and
                // savePlaylist then reports ERROR_SAVING after the expansion has already been
                // broadcast.
                final boolean saveAfterExpanding = ("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist
                final Playlist expanded;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field, not a local, so CANCEL and onDestroy can cancel this
                        // expansion from the main thread.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        expander.path = playlist.folder;
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The modes are copied so the expanded playlist plays as the old one did.
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            // The four arrays are passed in matching order, so index i of each
                            // array describes the same track.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }

                // A cancel during addTracks or build is caught here, before anything is published,
                // so the current playlist stays the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist from before expansion; the current
                    // playlist is switched to the expanded one only when the broadcast below is
                    // built.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // Broadcast success
                if (expanded != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Save the expanded playlist
                if (saveAfterExpanding) {
                    // Runs only after the EXPANDED broadcast, so receivers can see the expanded
                    // playlist before the save status moves to SAVING and then SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expanded, saveFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Convenience method that handles creating the loader, checking whether
     * the playlist is stale, loading the file, and tracking loading
     * status in shared preferences to help external classes asynchronously check
     * the state.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file is not
                // counted toward the file's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    boolean tryExpand = false;
                    if (loader.hasFailed()) {
                        tryExpand = true;
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else if (loader != null) {
                        final long timeDiff = currentTime - loader.timestamp;
                        // Age check only when maxAge is positive. Example: maxAge 86,400,000 and a
                        // timestamp 90,000,000 ms old gives timeDiff 90,000,000 > maxAge, so STALE
                        // and null; a negative timeDiff (timestamp in the future) is also stale.
                        if ((maxAgeMilliseconds > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMilliseconds))) {
                            tryExpand = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        tryExpand = true;
                    }
                    if (!tryExpand) {
                        // Only a file that loaded, is not cancelled and passed the age check
                        // becomes a playlist; every other path returns null with the status
                        // explaining why.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success and ERROR on any failure, including a null playlist or
     * a null or empty filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a loader built from the playlist; because status is
            // SAVING at this point, onDestroy will not mark this loader as stopped.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The volatile field is set first so broadcastError, which reads it, always sends the newest
     * status even when the preference write does nothing.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also set status in shared preferences to help external classes asynchronously check
        // preference details.
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is updated by the time
                // setStatus returns and a poller on another thread sees it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has written a status; the value persists in preferences,
     * so it shows the last status written by any run of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to pass it to
     * startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio239649_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero fails the maxAgeMilliseconds > 0 test in loadPlaylistFile, so any file that loads
        // without error is accepted whatever its timestamp.
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force loading file without regard to age
        return startIntent;
    }

    /**
     * Callers set the status before calling, since the broadcast carries the status field and not
     * a reason passed in; null filename or playlist id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Signal the error along with the current status
        final Intent broadcastIntent = new Intent();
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
