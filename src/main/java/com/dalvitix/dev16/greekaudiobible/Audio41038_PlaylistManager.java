/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches the LOAD, EXPAND and
 * SAVE actions to loadPlaylist, the expansion block and savePlaylist. Each creates a
 * Playlist.PlaylistLoader or PlaylistExpander and keeps it in a field, so that onStartCommand (for
 * CANCEL) and onDestroy, which run on the main thread, can stop it. The static currentPlaylist
 * holds the shared result: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
 * After construction, status changes go through setStatus, which also persists them so the static
 * getStatus helpers can answer from other components.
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

public class Audio41038_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcasts also copy its name into their STATUS extra.
     */
    volatile private PlaylistStatus status;
    /**
     * Static, so the playlist outlives each service instance and other components can reach it
     * through the accessors below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned on the worker thread and stopped from the main thread by CANCEL or onDestroy, so
     * both task fields are volatile.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so once true every later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    volatile private boolean cancelled;

    public Audio41038_PlaylistManager() {
        super("Audio41038_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Stops any active worker when the service goes away, but leaves a loader alone while status
     * is SAVING so a file write is not cut short.
     */
    @Override
    public void onDestroy() {

        // If it's in the middle of writing to a file, let it finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // The loader is stopped by setting its state field directly rather than through a
                // method.
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
        // once instead of waiting behind the request being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents still reach the queue here, and onHandleIntent ignores them when their
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests waiting,
     * but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day: 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;

                // A null filename yields an ERROR broadcast with no FILENAME extra, because
                // broadcastError skips null values.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load the playlist.
                loadedPlaylist = loadPlaylist(filename, maxAge);

                // Checked after loading because a stopped loader returns early; cancellation wins
                // even when a playlist was produced, so that playlist is discarded.
                if ((cancelled)
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Upon success/error, broadcast the result.
                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                        playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                else {
                    final Intent playlistIntent = new Intent();
                    playlistIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells receivers why loading failed, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
                    playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistIntent);
                }
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This assumes the currentPlaylist.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String prevPlaylistId = oldPlaylist.id;

                // An absent extra gives 0, which is not a valid resource ID, so callers must
                // supply all four array IDs.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean writeToFile = !"".equals(filename)
                        && intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (oldPlaylist != null ? oldPlaylist.id : null));
                    return;
                }
                else if (oldPlaylist != null) {
                    // Load the Resources.
                    final Resources res = getResources();
                    if (res != null) {

                        // Read the track details into the expander.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        expander.path = oldPlaylist.folder;
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            // Build the new Playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after build so that a cancelled result is never
                // published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the old playlist before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (expandedPlaylist != null) {
                        // Tell anyone who should know that the new Playlist is available.
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }

                    // Write the expanded Playlist out to a file, if requested.
                    if (writeToFile) {
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVED or
                        // ERROR_SAVING, so the persisted status no longer reads EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                }
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist oldPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(oldPlaylist, filename);
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore until currently running task is done.
            }
        }

    }


    // LOAD PLAYLIST

    private Playlist loadPlaylist(String filename, long maxAge) {

        // Load the Playlist.
        Playlist loadedPlaylist = null;

        // A new loader per request replaces the field, so cancel calls reach the loader currently
        // at work.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            
            // Taken before load so that age is measured from the start of this request.
            final long currentTime = System.currentTimeMillis();

            // The loader sets timestamp from the file; the code below relies on it to judge age.
            loader.load(this, filename);

            // If the loader is cancelled or failed, return immediately.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Set the status if the Playlist is stale, or return immediately.
            long age = currentTime - loader.timestamp;
            if (maxAge > 0 &&
                (age < 0 || age > maxAge) 
            ) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is set only after the playlist is built, then AudioService is told about it.
            loadedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        catch (FileNotFoundException nf) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return loadedPlaylist;
    }


    // SAVE PLAYLIST

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // If saving to a file...
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it; because status is SAVING, onDestroy
            // leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent playlistIntent = new Intent();
                playlistIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistIntent);
                return;
            }
            catch (IOException io) {
                io.printStackTrace();
                // Fall through to report the error.
            }
        }
        // Reached for rejected input or for an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // STATUS

    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so a getStatus call from another component right after this
        // sees the new value.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status persisted by setStatus, or UNKNOWN if none was stored; valueOf
     * throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return returnValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status only once, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Constructs a load intent for the given file, with no maximum age.
     */
    static Intent createLoadIntent(
            Context context, 
            String filename
    ) {
        final Intent newIntent = new Intent(
            "com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.action.LOAD",
            null,
            context,
            Audio41038_PlaylistManager.class
        );
        newIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        // 0 fails the maxAge > 0 test in loadPlaylist, so the age check is skipped.
        newIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return newIntent;
    }

    /**
     * Takes the reason from the status field, so callers call setStatus first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction("com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.broadcast.ERROR");
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(playlistIntent);
    }

    /**
     * Returns the prefix shared by the action and broadcast strings above; the extra keys use a
     * different prefix.
     */
    public static String getIntentPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41038.PlaylistManager.";
    }

}
