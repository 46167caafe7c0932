/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles one queued
 * request at a time. The last playlist that loaded or expanded successfully is kept in a static
 * field that other code shares. A load reads a file through a PlaylistLoader and rejects it if it
 * is too old. An expand builds a new playlist from the current one plus track arrays from
 * string-array resources, using a PlaylistExpander. Every outcome goes out as a local broadcast,
 * and each status change is also written to a private SharedPreferences file so the static
 * getStatus helpers can read it. A cancel intent is acted on in onStartCommand on the main thread,
 * so it can stop a load or expansion that is still running.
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
 * A service which manages a playlist file and optionally notifies listeners
 * of its status and availability via broadcast intents.
 */
public class Audio41042_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR =
            "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance. Successful load and expand replace it;
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread swaps it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by an expand request. A later load also checks its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Audio41042_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio41042_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio41042_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is stopped here, but a save is left to finish so the file is not cut off
        // midway.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, ahead of the queue, so it can interrupt the request that
            // onHandleIntent is processing right now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when it reaches onHandleIntent, that
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns off the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); // 24 hours
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as an error even if it returned a playlist. The expander check also covers
                    // one left over from an earlier expand.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once, so a load finishing in between cannot change the source partway
                // through the expansion.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    // Get any extra info as passed by the intent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires both the flag and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String srcPlaylistId = srcPlaylist.id;

                    // Send this stuff to the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else if (srcPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new playlist starts from the source playlist's id, title,
                            // folder, album and author.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            expander.path = srcPlaylist.folder;
                            if (expander != null) {
                                // The four arrays come from resource ids in the intent extras; an
                                // absent extra gives id 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);

                                // copy the original playlist's values
                                expander.album = srcPlaylist.album;
                                expander.author = srcPlaylist.author;
                                // Expand the original playlist with new values and build up the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, before the broadcast goes
							// out.
							AudioService.onPlaylistExpanded(srcPlaylist);
                            // send a broadcast intent with the expanded playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the current one, so later save or
                                // expand requests work on it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // save expanded playlist, if a filename for saving has been specified
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the read finished without cancel or failure and the
     * file is fresh enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before the read and compared with the timestamp the
                // loader reports.
                long assetLastModified = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read leaves the status at LOADING and returns null; the caller then
                // reports the cancel.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = assetLastModified - playlistFile.timestamp;
                    // A limit of 0 or less accepts any age. For example, a file 3,600,000 ms old
                    // passes a limit of 86,400,000. An age below zero means a timestamp in the
                    // future, which counts as stale unless the check is off.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A successful save returns early after its broadcast. Every other path, including bad
     * arguments and an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets onDestroy and a cancel see that a save is in progress.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status both to the field and to preferences. commit() writes synchronously, so
     * getStatus called from another component right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until this service has stored a status. Otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            resultStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return resultStatus;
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
     * Builds an explicit load request with max age 0, so the file's age is never checked.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null,
                                   context, Audio41042_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Puts the current status field into the broadcast, so each caller sets the status before
     * calling this. Null arguments are simply left out of the extras.
     */
    private void broadcastError(String filename, String srcPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (srcPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Also used as the name of the SharedPreferences file that stores the status.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.";
    }
}
