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
 * An {@link IntentService} subclass for loading, expanding and saving Playlist objects
 * according to the required fields in a given {@link Intent}.
 */
public class Audio239646_PlaylistManager extends IntentService {
    /**
     * Action names and extras use different prefixes, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239646." +
            "PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.";

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String SHARED_PREFS_NAME =
            "com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    /**
     * Static so the playlist outlives each service instance; every LOAD, EXPAND and SAVE reads or
     * replaces this one shared reference.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; the
     * same holds for loader, expander and cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio239646_PlaylistManager() {
        super("Audio239646_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio239646_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is left alone only while saving, because savePlaylist reuses the loader field
     * for the save; marking it STOPPED would cut into that save.
     */
    @Override
    public void onDestroy() {
        // If saving, won't be loading, but if loading and not saving, then stop loading
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() ||
                loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (expander != null && (expander.isRunning() ||
            expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
     * at a time and would only reach a cancel after the current job finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so every later LOAD or EXPAND handled by this instance
                // reports as cancelled until the service is destroyed.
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
        // The superclass call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Apart from managing the status of the playlist in the background, each branch may broadcast
     * on various actions e.g. {@link #BROADCAST_ERROR}, {@link #BROADCAST_PLAYLIST_LOADED}, etc.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load action
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age in milliseconds of the Playlist, used if loading a Playlist file
                final long maxAgeMilliSecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Handle action LOAD for Playlist file and broadcast status
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive while loadPlaylist blocks, so the flag and both workers
                    // are checked afterwards; a cancel wins even when a playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Playlist is not cancelled; loaded successfully or not
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Keep the loaded Playlist
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the extra carries
                        // whichever status loadPlaylist set last.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Put the status in the Intent, e.g. STALE or NOT_FOUND
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            // Expand action
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent replacement of the static field cannot
                // change the playlist being expanded midway.
                final Playlist current = loadedPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    Playlist playlist = null;
                    // Get resource ids of the track arrays
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If filename is "", do not attempt to save; override extra
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {   // Cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        // Expand loaded Playlist using optional parameters
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(current.id,
                                    current.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander copies the source fields so the expanded playlist
                                // keeps the same location and modification time.
                                expander.path = current.folder;
                                expander.baseUrl = current.baseUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // If expanding was cancelled...
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Otherwise, expansion complete
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService with the Playlist that was expanded
                        AudioService.onPlaylistExpanded(current);
                        // Broadcast Intent
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers reading getLoadedPlaylist see the new tracks.
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Initiate save if extra was passed...
                        if (saveAfterExpanding) {
                            // Runs synchronously on this worker thread; status ends as SAVED or
                            // ERROR_SAVING, not EXPANDED.
                            savePlaylist(playlist, filename);   // Setting status and broadcasting
                        }
                    }
                    // Playlist was loaded but not expanded successfully
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {   // loadedPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save action
            else if (ACTION_SAVE.equals(action)) {
                // Set before the null checks, so a SAVE with no loaded playlist passes through
                // SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            // Cancel action
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a Playlist from a given filename.
     *
     * @param filename     of the Playlist file
     * @param maxAgeMillis maximum age of the Playlist file; 0 or less for any age
     * @return the loaded Playlist, or <code>null</code> if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Attempt to load a Playlist from a Playlist file
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Unless cancelled or invalid, check the age of the Playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age means a timestamp in the future and counts as stale; with
                    // maxAgeMillis 0 or less any age is accepted.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // A stale file yields null, so the caller broadcasts NOT_LOADED with
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get the fully loaded Playlist and record loaded status
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass loaded, non-expanded Playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File not found; status NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Other IO error, status ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a given playlist with a filename of the given name.
     *
     * @param playlist Playlist object to save to file
     * @param filename of new Playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy skips stopping it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Set status to SAVED
                setStatus(PlaylistStatus.SAVED);
                // Broadcast Intent stating it succeeded
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                // Returns so the shared error path below only runs on rejected input or
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // No Playlist, no filename or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the status and stores it in the shared preferences.
     *
     * @param status instance representing the status of the playlist
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted so other components can query it through getStatus without
        // binding to this service.
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                // Save the string representation of the enum
                editor.commit();
            }
        }
    }

    /**
     * @param context used to read the shared preferences
     * @return the stored status, or UNKNOWN if none
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                status = PlaylistStatus
                        .valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, status.name()));
            }
        }
        return status;
    }

    /**
     * @return whether loading OR expanding (aka getting expanded)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return whether saving OR expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return whether expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load a Playlist with a maxAgeMillis param set to 0, so the Playlist
     * is loaded whatever its age.
     * Use startService() with the returned intent.
     *
     * @param filename of the Playlist file
     * @return intent to load a Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audio239646_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * @param filename   of the file Playlist, if applicable; <code>null</code> for expanded
     *                   Playlists
     * @param playlistId of the Playlist, if applicable; <code>null</code> for loaded
     *                   (but not expanded) Playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
