/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand sees every intent first on the
 * main thread, so a cancel stops the current loader and expander at once instead of waiting in the
 * queue. A load puts its result in a static holder that expand and save later read, so those two
 * only succeed after a playlist has been placed there. Each status change is also written to
 * shared preferences, where the static helpers read it without needing a running service.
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
 * This service manages playlists in the background so they don't slow down the UI thread.
 *
 * No GUI is used to display processes or results back to the user.  Instead,
 * this service sends local broadcast messages upon completion for the UI to process.
 *
 */
public class Audio239660_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast this service sends goes through it, so results stay inside
     * the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; load and expand write it, expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save so cancel and onDestroy can stop it from the
     * main thread; each loadPlaylist and savePlaylist call replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest expand for the same reason; it is not cleared afterwards,
     * so later cancel checks still see its state.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Shared holder for the most recently loaded or expanded playlist
    static void setLoadedPlaylist(Playlist playlist){
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public Audio239660_PlaylistManager() {
        super("Audio239660_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Stop any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING) {
            // Skipped while the status is SAVING, so a save in progress is left to finish;
            // otherwise a loader still loading or saving is set to STOPPED.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running; the cancel intent is still passed to super and queued, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one at a time in arrival order, so a load queued before an expand
     * finishes before the expand reads loadedPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day (24 × 60 × 60 × 1000); createLoadIntent
                // passes 0 instead, which turns the age check off.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the load with ERROR_LOADING; the error
                // broadcast carries the filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still dropped if a cancel arrived meanwhile; an expander left
                    // cancelled by an earlier expand also turns this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null){
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (loadedPlaylist != null){
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored in the static holder before the broadcast, so a
                        // receiver can fetch it through getLoadedPlaylist and match it by the id
                        // sent.
                        Audio239660_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                final boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;
                // Copying the holder into a local keeps one playlist for the whole request even if
                // setLoadedPlaylist is called from elsewhere meanwhile.
                final Playlist playlist = loadedPlaylist;
                String expandedPlaylistId = null;
                if (playlist != null) {
                    expandedPlaylistId = playlist.id;
                    final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // The four extras name string-array resources, which are handed to addTracks
                    // in the order files, titles, descriptions, track types.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename that is not empty; a
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null){
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so a
                            // cancel or onDestroy on the main thread can reach it while addTracks
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.path = playlist.folder;
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Shuffle and repeat modes are copied so the expanded playlist
                                    // keeps the loaded playlist's settings.
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }

                        }
                    }
                    // A cancelled expander takes precedence over any built result, and the static
                    // holder keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);

                    } else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one in the holder before the
                        // broadcast, so receivers reading getLoadedPlaylist see the expanded
                        // version.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs on this same thread after the expanded broadcast, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // With nothing loaded, expand fails with an error broadcast that names neither
                    // a file nor a playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the holder contains; when it is null, savePlaylist broadcasts
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file passes
     * the age check; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND
     * or ERROR_LOADING. For example, with a max age of 86400000 and a timestamp 90000000 ms before
     * now, the age 90000000 exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null){
            try {
                // The time is read before loading, so the time spent loading does not count
                // towards the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                   final long ageOfPlaylist = now - loader.timestamp;
                   // A timestamp in the future gives a negative age and is also treated as stale;
                   // a max age of 0 or less accepts a file of any age.
                   if (maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs)){
                       setStatus(PlaylistStatus.STALE);
                   } else {
                       loadedPlaylist = loader.getPlaylist(this);
                       setStatus(PlaylistStatus.FRESH);
                       // AudioService is notified only for a fresh playlist that has been
                       // accepted.
                       AudioService.onPlaylistLoaded(loadedPlaylist);
                   }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex){
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return loadedPlaylist;
    }

    /**
     * On success it broadcasts SAVED with the filename; a null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename ){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist is stored in the field so cancel and onDestroy can
            // reach it during the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below, which is reached only after rejected
                // input or an IOException.
                return;
            } catch (IOException ioex){
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the volatile field and the persisted STATUS entry in step; commit writes
     * synchronously, so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager", MODE_PRIVATE);
        if (prefs != null){
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null){
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; otherwise it converts the stored enum
     * name back into a status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status once and compares it with the states it
     * names.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);
        final boolean isLoading = status == PlaylistStatus.LOADING;
        final boolean isExpanding = status == PlaylistStatus.EXPANDING;
        return isLoading || isExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);
        final boolean isSaving = status == PlaylistStatus.SAVING;
        final boolean isExpanding = status == PlaylistStatus.EXPANDING;
        return isSaving || isExpanding;
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     * @return the intent that will start this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
        // old it is.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239660_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Broadcasts the current status as an error
    private void broadcastError(String filename, String playlistId){
        // The status is read at the moment of the call, so callers set it first; the filename and
        // id extras are added only when they are not null.
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }


    // Every action and broadcast of this service starts with this prefix.

    public static String getActionPrefix(){
        // Every command and broadcast action starts with this prefix, while the EXTRA keys use a
        // different one.
        return "com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.";
    }


    /**
     * Each broadcast is sent with CATEGORY_DEFAULT, which receivers must match when they register
     * for these actions.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // EXTRA Intent is for broadcasted messages
    public static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";

    // Two fields are used to return results: filename and id
    public static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Intents are for commands.

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // This is how old a playlist file can be before it is considered stale.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // These are the resource ids for the arrays that are needed to expand the playlist.
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // The caller can also tell this process to save the playlist right after expanding it.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // For action save, only the filename extra is needed.

}
