/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Intents built with the
 * action constants reach onHandleIntent, which hands loading to loadPlaylist, builds expansions
 * inline and hands saving to savePlaylist. Every step records a PlaylistStatus through setStatus,
 * which also persists it, so other components can poll it with the static getStatus helpers. The
 * latest loaded or expanded playlist lives in a static field shared by all instances, and EXPAND
 * and SAVE both work on it, so a LOAD (or setCurrentPlaylist) must come first. A CANCEL intent is
 * handled in onStartCommand, on the main thread, so it can reach a task that is still running.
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

public class Audio239655_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; it is replaced only on a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239655.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREF_NAME = "com.example.dev16.greekaudiobible.Audio239655.PlaylistManager";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService needs a worker thread name; the status starts as UNKNOWN until the first
     * intent sets it.
     */
    public Audio239655_PlaylistManager() {
        super(Audio239655_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // membuat broadcast manager yang digunakan modul ini untuk komunikasi dg modul lain
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or another storage operation is
        // stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        // Any expansion still running is cancelled so that build can stop early.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService would otherwise queue CANCEL behind the task it is meant to interrupt,
            // so it is acted on here before super queues it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service after flagging both workers, so the running task sees the stop
                // state and ends.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on, so it is also queued for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86,400,000 ms) only when the extra is missing;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from the service flag, the loader or the expander beats any result,
                    // so a playlist loaded just before cancelling is thrown away.
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander ==
                            null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent response = null;
                            if (playlist != null) {
                                response = new Intent();
                                response.setAction(BROADCAST_PLAYLIST_LOADED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver can read it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                response.putExtra(EXTRA_FILENAME, filename);
                                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(response);
                            }
                        } else {
                            // A null result without a cancel means stale, not found or failed; the
                            // status name carries which one, e.g. STALE when the cache is older
                            // than maxAge.
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(response);
                        }
                    } else {
                        // The broadcast carries the filename and the status CANCELLED_LOADING, so
                        // receivers can tell it from a failure.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // The filename extra is null or empty here, so only the status is sent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist and needs a prior LOAD or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String parentId = playlist.id;
                    // All four array resource ids must be supplied; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // still passes this test but is rejected inside savePlaylist.
                    final boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled && playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the parent's id and title, and then takes its
                            // folder, author and category, so the tracks are added under the same
                            // playlist.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            playlistExpander.path = playlist.folder;
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                // The four arrays are handed to addTracks together; build produces
                                // the new playlist that replaces the shared one.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Checked after build, so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING with the parent id, not a failure.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the parent playlist, while the broadcast and the
                        // shared field get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // Saving runs right after the expansion on the same worker thread, so the
                        // status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at the moment; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the cached file loaded and is fresh enough; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStorage = new Playlist.PlaylistLoader();
        Playlist expandedPlaylist = null;
        if (playlistStorage != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // cache age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long cacheAge = now - playlistStorage.timestamp;
                    // A maxAge of 0 turns the check off; a timestamp in the future also counts as
                    // stale. Example: maxAge 86,400,000 and a cache saved 25 hours ago gives
                    // cacheAge 90,000,000, so the status is STALE and null is returned.
                    if (maxAgeMillis > 0L && (cacheAge < 0L || cacheAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only when fresh, and AudioService is told before
                        // the caller broadcasts it.
                        expandedPlaylist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(expandedPlaylist);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return expandedPlaylist;
    }

    /**
     * Shared by ACTION_SAVE and save-after-expand; it replaces playlistStorage, so onDestroy and
     * CANCEL then act on this saver.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                playlistStorage = new Playlist.PlaylistLoader(playlist);
                if (playlistStorage != null) {
                    playlistStorage.save(this, filename);
                    // SAVED and the broadcast come only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes at once, so a getStatus call from
     * another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, not the field, so it works without a reference to the running
     * service and returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent aimed at this service, for use with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check when loading
        final long maxAgeMillis = 0L;
        Intent intent = new Intent(Audio239655_PlaylistManager.ACTION_LOAD, null, context,
                Audio239655_PlaylistManager.class);
        intent.putExtra(Audio239655_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio239655_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Every failure and cancellation goes out under one action; the status extra tells them apart,
     * and the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(Audio239655_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(Audio239655_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(Audio239655_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }
}
