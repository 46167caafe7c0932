/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A successful
 * load or expand is stored in the static currentPlaylist, which expand and save then read as their
 * input, so a load (or setCurrentPlaylist) has to come before them. Each step writes its
 * PlaylistStatus to a volatile field and to SharedPreferences, so the static query methods can
 * read the last status even when the service is not running. A cancel intent is handled in
 * onStartCommand on the main thread before it is queued; it stops the loader and cancels the
 * expander while the worker thread may still be using them.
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

/*
  Background service that manages background Playlist tasks such as loading, saving and expanding.
 */
public class Audio239662_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; stays UNKNOWN until the first request sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty; expand and save both read it as their source.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate before any intent is handled; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Reached from the main thread by onStartCommand and onDestroy while onHandleIntent uses them
     * on the worker thread, so both are volatile; each load or save replaces playlistLoader with a
     * new instance.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
     */
    private volatile boolean cancelRequested = false;

    public Audio239662_PlaylistManager() {
        super("Audio239662_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save that is in progress is
        // allowed to finish when the service is destroyed; a load or another save is marked
        // stopped.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        // A pending expander is cancelled as well as a running one.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander at once instead of waiting behind the work that is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, a cancel included; onHandleIntent then does
        // nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24*60*60*1000 = 86,400,000 ms, which fits in int
                // arithmetic before it is widened to long. createLoadIntent passes 0, which turns
                // off the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported with ERROR_LOADING
                // through BROADCAST_ERROR.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, because a cancel can arrive on the main
                // thread during the load. Three flags count: the service-wide cancel flag, the
                // loader's own state, and the expander left by an earlier expand. Any of them
                // reports CANCELLED_LOADING, even when a playlist was read.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Send a broadcast that a new Playlist has been loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast so that receivers can
                        // call getCurrentPlaylist as soon as they are notified.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // With no playlist, the status left by loadPlaylist (STALE, NOT_FOUND or
                    // ERROR_LOADING) is sent in EXTRA_STATUS so that receivers can tell why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on the playlist that is current when this branch starts.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id names a string array resource, and the four arrays are passed
                    // together to addTracks.
                    final int resourcesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a non-empty outFile. A null outFile passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveToFile = (!"".equals(outFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources r = this.getResources();
                        if (r != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while addTracks and build run.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(resourcesId);
                                final String[] titles = r.getStringArray(titlesId);
                                final String[] descriptions = r.getStringArray(descId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expanded playlist takes its folder and base URL from the
                                // source playlist.
                                playlistExpander.path = playlist.folder;
                                playlistExpander.baseUrl = playlist.baseUrl;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build returns, because a cancel from the main thread can take
                    // effect during the build.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, not the expanded one,
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        // Send a broadcast that a new Playlist has been expanded
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so its SAVED or error
                        // broadcast always follows it.
                        if (saveToFile) {
                            savePlaylist(expanded, outFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself handles a null currentPlaylist or a missing filename, by
                // reporting ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /*
     *  Loads a playlist.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that a cancel or onDestroy on the main thread can mark this load
        // stopped.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                final long unixTimeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load returns null without changing status; the caller then reports
                // CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // Example: a timestamp written two hours ago gives 7,200,000 ms, which is
                    // within the 86,400,000 ms default, so the playlist is FRESH. A timestamp in
                    // the future gives a negative age and is STALE unless maxAgeMillis is zero or
                    // less, which accepts any age.
                    final long playlistAgeMillis = unixTimeNow - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not returned, so the caller sends
                        // BROADCAST_PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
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

    /*
     *  Saves a playlist to a specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistLoader; with status SAVING, onDestroy leaves it
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send a broadcast that a Playlist has been saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The return skips the error status and the error broadcast at the end of the
                // method.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // The preference file name must match the one in getStoredStatus, or the stored status
        // cannot be read back.
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows this call.
                editor.commit();
            }
        }
    }

    /*
     *  Retrieves the last stored status of the PlaylistManager service. The stored status may be
     *  stale if the service is not running.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored. The stored string must be the name of a
        // PlaylistStatus constant, as setStatus writes it, or valueOf throws.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // These checks read only the stored value, not the running service's field.
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     *  Creates an intent to load a Playlist from the given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239662_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A long 0L is stored because the service reads it with getLongExtra; zero makes
        // loadPlaylist accept a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the status before calling
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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

    /**
     * Prefix for the action and broadcast names below; the EXTRA names use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // A stored playlist older than this is considered 'stale' rather than 'fresh'
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT through the local broadcast manager, so only
     * receivers in the same process see it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
