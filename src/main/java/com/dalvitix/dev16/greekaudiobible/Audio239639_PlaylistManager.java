/*
 * Runs as a background IntentService that loads a saved playlist from local storage, expands the
 * current playlist with tracks taken from string-array resources, or saves it, depending on the
 * Intent action. Each request is handled in order on one worker thread through onHandleIntent,
 * which calls loadPlaylist, savePlaylist and setStatus and reports each outcome as a local
 * broadcast. The loaded or expanded playlist is kept in a static field shared by all instances and
 * read by the next expand or save, so a load must succeed before those can work. Every status
 * change is also written to SharedPreferences so that the static status checks can read it without
 * a service instance. Cancel requests are handled on the main thread in onStartCommand, which
 * stops the loader and expander through fields the worker thread also writes.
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
 * Loads, expands, and saves {@link Playlist} objects.
 */
public class Audio239639_PlaylistManager extends IntentService {

    // region //------------------------------------------------ Action definitions -------------------------------------------------\\

    private static final String ACTION_PREFIX =
            "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.";
    /**
     * Each action and broadcast name below begins with ACTION_PREFIX, the value getActionPrefix
     * returns.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.CANCEL";

    // endregion //-------------------------------------------- Action definitions -------------------------------------------------//


    // region //------------------------------------------------ Broadcast definitions ----------------------------------------------\\

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finished without a playlist; its STATUS extra carries the reason.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for any failed or cancelled load, expand or save; see broadcastError for its extras.
     */
    private static final String BROADCAST_ERROR =
            "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.ERROR";

    // endregion //-------------------------------------------- Broadcast definitions ----------------------------------------------//


    // region //------------------------------------------------ Extra definitions --------------------------------------------------\\

    private final static String EXTRA_MAX_AGE = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANSION = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra names use a shorter prefix than the action and broadcast names, so they are not
     * covered by getActionPrefix.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // endregion //-------------------------------------------- Extra definitions --------------------------------------------------//


    // region //-------------------------------------------------- Class variables --------------------------------------------------\\

    private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name in the PREFS_NAME preferences file.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The currently-active playlist
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader and expander are set on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, so they are volatile to make the latest instance visible to
     * both threads.
     */
    private volatile Playlist.PlaylistLoader loader; // The PlaylistLoader instance
    private volatile Playlist.PlaylistExpander expander; // The PlaylistExpander instance
    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError reads it to
     * fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // endregion //--------------------------------------------- Class variables --------------------------------------------------//


    // region //-------------------------------------------------- Constructor ------------------------------------------------------\\

    /**
     * Creates an Audio239639_PlaylistManager object.
     */
    public Audio239639_PlaylistManager() {
        // The name given to the superclass is used to name the worker thread.
        super("Audio239639_PlaylistManager");
    }

    // endregion //--------------------------------------------- Constructor ------------------------------------------------------//


    // region //------------------------------------------------- Static setters ----------------------------------------------------\\

    static void setCurrentPlaylist(Playlist playlist) {
        // The static playlist outlives any one service instance, so it stays set between requests
        // until replaced here or by a successful load or expand.
        Audio239639_PlaylistManager.currentPlaylist = playlist;
    }

    // endregion //--------------------------------------------- Static setters ----------------------------------------------------//


    // region //------------------------------------------------- Static getters ----------------------------------------------------\\

    static Playlist getCurrentPlaylist() {
        return Audio239639_PlaylistManager.currentPlaylist;
    }

    // endregion //--------------------------------------------- Static getters ----------------------------------------------------//


    // region //------------------------------------------------ Service life cycle -------------------------------------------------\\

    @Override public void onCreate() {
        // The local broadcaster must exist before any request is handled, because every outcome of
        // onHandleIntent is reported through it.
        super.onCreate();

        // Get a broadcaster instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any loading (unless saving) or expanding still in progress.
     */
    @Override public void onDestroy() {
        // Stop any current loading
        if(this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isRunning())) {

            // The loader is stopped by setting its state field directly; this is skipped while the
            // status is SAVING so that a write in progress can finish.
            this.loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        // Stop any current expanding
        if(this.expander != null && (this.expander.isRunning() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        // Let our parent clean-up, too
        super.onDestroy();
    }

    /**
     * Handles cancel requests by stopping any current loading or expanding.
     * @param intent {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancel requests
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the Intent reaches the worker queue,
            // so a cancel takes effect while an earlier load or expand is still running.
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel Intent is still queued by the superclass; onHandleIntent has an empty branch
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion //---------------------------------------------- Service life cycle -------------------------------------------------//


    // region //-------------------------------------------------- On-Intent code ---------------------------------------------------\\

    /**
     * Loads, expands, or saves a Playlist depending on the Intent's action. Runs on the worker thread.<br><br>
     * @param intent The value passed to {@link Context#startService(Intent)}. May be null if the Intent was redelivered.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            // Get intent data
            final String action = intent.getAction();
            // Load
            if(ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here, which turns off the staleness check; the
                // default of 86400000 ms only applies when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // One day

                // We need a filename to continue processing
                if(filename == null || "".equals(filename)) {
                    // A null or empty filename fails at once; a null filename also leaves the
                    // FILENAME extra out of the error broadcast.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename);
                }
                else {
                    // --- Load
                    Playlist tempPlaylist = this.loadPlaylist(filename, maxAge);

                    // --- Check preconditions for notifying the caller
                    if(this.cancelled
                    || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {

                        // Cancellation takes priority over the result: even a loaded playlist is
                        // dropped and currentPlaylist is left unchanged.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename);
                    }
                    else if(tempPlaylist == null) {
                        // The status name tells receivers why nothing was returned, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent clientIntent = new Intent();
                        clientIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        clientIntent.putExtra(EXTRA_STATUS, this.status.name());
                        clientIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(clientIntent);
                    }
                    // --- Notify the caller
                    else if(tempPlaylist != null) {

                        // Save the new Playlist
                        Audio239639_PlaylistManager.currentPlaylist = tempPlaylist;

                        // Configure the Intent
                        final Intent clientIntent = new Intent();
                        clientIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        clientIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the id; currentPlaylist is already replaced above, so
                        // getCurrentPlaylist returns the new playlist by the time they handle this
                        // broadcast.
                        clientIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);

                        // --- SEND INTENT
                        this.broadcaster.sendBroadcast(clientIntent);
                    }
                }
            }
            // Expand
            else if(ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on the shared static playlist, so it needs an earlier
                // successful load or a setCurrentPlaylist call; without one the request ends in
                // ERROR_EXPANDING.
                final Playlist playlist = Audio239639_PlaylistManager.currentPlaylist;
                String filename = null;

                // Attempt the expansion only if there is a current Playlist
                if(playlist != null) {

                    final String playlistId = playlist.id;
                    // A missing resource extra leaves its ID at 0, so the caller has to supply all
                    // four array IDs for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag to be true and a filename other than
                    // the empty string, for example flag true with filename "" gives false.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

                    final Playlist expanded;
                    // This checks only the manager's own flag; a cancel of the expander itself is
                    // checked after the build.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    else if(playlist == null) {
                        expanded = null;
                    }
                    else {
                        Resources res = this.getResources();
                        if(res == null) {
                            expanded = null;
                        }
                        else {
                            // The expander is kept in a field so that a cancel or onDestroy on the
                            // main thread can stop it while addTracks or build is running.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.path = playlist.folder;
                            if(this.expander == null) {
                                expanded = null;
                            }
                            else {
                                // The four arrays are read in this order and handed to addTracks
                                // in the same order.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expanded = this.expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // --- Check preconditions for notifying the caller
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(expanded == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    // --- All preconditions passed; notify the caller
                    else {
                        // --- Notify the audio service
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist read at the start of this request,
                        // before currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        // Update the current Playlist
                        if(expanded != null) {
                            // Save the new Playlist
                            Audio239639_PlaylistManager.currentPlaylist = expanded;

                            // --- Configure the Intent
                            final Intent clientIntent = new Intent();
                            clientIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            clientIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            // --- SEND INTENT
                            this.broadcaster.sendBroadcast(clientIntent);
                        }

                        // --- Save
                        if(saveAfterExpand) {
                            // savePlaylist moves the status to SAVING and then SAVED or
                            // ERROR_SAVING, so after a save the stored status no longer reads
                            // EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            // Save
            else if(ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(Audio239639_PlaylistManager.currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    // endregion //---------------------------------------------- On-Intent code ---------------------------------------------------//


    // region //-------------------------------------------------- Helper methods ---------------------------------------------------\\

    /**
     * Loads the saved Playlist from local storage.<br><br>
     *
     * @param maxAge The amount of time since the last modification that is allowed before the object is considered
     *               "stale". Previously-saved Playlists that are older than this time are disregarded. Values of 0 or less
     *               disable the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns the loaded playlist only when the load was not cancelled, did not fail and
        // passed the age check; every other path returns null and leaves a status explaining why.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // Load the Playlist
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, with maxAge 86400000 and a file saved 90000000 ms ago, fileAge
                    // exceeds maxAge and the playlist is rejected as STALE.
                    final long fileAge = now - this.loader.timestamp;
                    // A negative age means the saved timestamp lies in the future, and it is also
                    // treated as stale; maxAge of 0 or less skips both checks.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist here, before
                        // onHandleIntent makes it the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the Playlist to local storage.
     * @param playlist The Playlist to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The flag stays false for invalid input and for an IOException, so both paths reach the
        // single ERROR_SAVING broadcast at the end.
        boolean saved = false;

        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing; onDestroy checks for SAVING so that it does
            // not stop this loader mid-write.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }
            try {
                // The status becomes SAVED and the broadcast goes out only after save returns
                // without throwing.
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                saved = true;

                // Send a broadcast Intent
                final Intent clientIntent = new Intent();
                clientIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
                clientIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(clientIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast errors
        if(!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename);
        }
    }

    /**
     * Sets the current PlaylistStatus value.
     * @param status The new PlaylistStatus value.
     */
    private void setStatus(final PlaylistStatus status) {
        // commit writes synchronously, so a getStatus call from another component sees the new
        // value as soon as this returns.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // endregion //---------------------------------------------- Helper methods ---------------------------------------------------//


    // region //------------------------------------------------- Static methods ----------------------------------------------------\\

    /**
     * Retrieves the current PlaylistStatus value.
     * @param context Provides Context for retrieving SharedPreferences.
     * @return The current PlaylistStatus value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so this works without a reference to a running service.
        return getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * True only while the last stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the last stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit Intent for this service with the LOAD action; a max age of 0 makes
     * loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239639_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    // endregion //---------------------------------------------- Static methods ---------------------------------------------------//


    // region //--------------------------------------------- Broadcast methods -----------------------------------------------------\\

    private void broadcastError(String filename) {
        // Sends the error broadcast without a playlist id.
        this.broadcastError(filename, null);
    }

    /**
     * Sends ERROR with the current status name; the filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent clientIntent = new Intent();
        clientIntent.setAction(BROADCAST_ERROR);
        clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
        clientIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            clientIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            clientIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(clientIntent);
    }

    // endregion //------------------------------------------ Broadcast methods ------------------------------------------------------//


    // region //--------------------------------------------------- Action prefix ---------------------------------------------------\\

    public static String getActionPrefix() {
        // Returns the prefix shared by this service's action and broadcast names.
        return ACTION_PREFIX;
    }

    // endregion //----------------------------------------------- Action prefix ---------------------------------------------------//
}
