/*
 * Runs playlist work off the main thread: loading a saved playlist file, expanding the in-memory
 * playlist with tracks from string-array resources, and saving it back, one queued intent at a
 * time. Each result is reported as a local broadcast. Load and expand replace the static
 * currentPlaylist, and save writes it out, so an expand needs an earlier successful load. Every
 * step records its status in shared preferences, so other components can poll it through
 * readStatus and its helpers. A cancel intent is handled at once in onStartCommand, which sets
 * flags and stops the loader and expander; onHandleIntent checks those flags after its work
 * returns.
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

public class Audio41016_PlaylistManager extends IntentService {
    /**
     * Action, extra and broadcast names are built from these prefixes; getActionPrefix exposes
     * only the action prefix.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41016.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41016.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These keys are read from incoming intents and also written into outgoing broadcasts, so
     * senders and receivers share them.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // keeps track of the current playlist in memory
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read by onDestroy and the broadcast methods,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields, replaced by each load, save or expansion, so that onStartCommand and
     * onDestroy can stop whichever one is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Assigned in onCreate; the broadcast methods dereference it, so they only work after onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio41016_PlaylistManager() {
        super("Audio41016_PlaylistManager");
    }

    /*************************************************************************
     *                                Service
     *************************************************************************/
    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives any one service instance and is shared
        // with every caller in the process.
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist as held in memory.
     */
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
        // An in-progress load is stopped, but not while status is SAVING, so a running save is
        // left to complete.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel takes effect while earlier work is still running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf(); // stop the service
        }
        // The cancel intent is still queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is one day, 1000*60*60*24 = 86,400,000 ms; createLoadIntent
            // passes 0, which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked only after the load returns, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist was read; a cancelled expander left from an
            // earlier expansion also counts.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                    || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The NOT_LOADED broadcast carries the status loadPlaylist left, such as STALE,
            // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
            if (playlist == null)
                broadcastNotFound(filename);
            else {
                currentPlaylist = playlist;
                broadcastPlaylistLoaded(filename, playlist.id);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // read parameters
            Playlist pl = currentPlaylist;
            // Expansion works on the loaded playlist; without one it fails at once.
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String pl_id = pl.id;
            // Each of these four extras is a string-array resource ID passed to getStringArray
            // below.
            int starting = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; the save then reports ERROR_SAVING through
            // savePlaylist.
            boolean expandAndSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // A fresh expander is made for each expansion, seeded with the loaded
                    // playlist's id, title, folder, base URL and language, and stored in the field
                    // so a cancel can reach it.
                    playlistBuilder = new Playlist.PlaylistExpander(pl.id, pl.title);
                    playlistBuilder.path = pl.folder;
                    if (playlistBuilder != null) {
                        String[] startingArr = res.getStringArray(starting);
                        String[] titlesArr = res.getStringArray(titles);
                        String[] descArr = res.getStringArray(descriptions);
                        String[] typesArr = res.getStringArray(types);

                        Playlist.PlaylistExpander builder = playlistBuilder;
                        builder.baseUrl = pl.baseUrl;
                        builder.language = pl.language;
                        // addTracks takes four parallel arrays: files, titles, descriptions and
                        // track types.
                        playlist = builder
                                .addTracks(startingArr, titlesArr, descArr, typesArr)
                                .build();
                    }
                }
            }

            // check if the playlist is being cancelled
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl_id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expansion before currentPlaylist is replaced and
                // before the EXPANDED broadcast.
                AudioService.onPlaylistExpanded(pl);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, pl_id);
                return;
            }
            if (playlist != null) {
                currentPlaylist = playlist;
                broadcastPlaylistExpanded(playlist.id);
            }
            // A chained save happens on the same worker call, so the EXPANDED broadcast always
            // comes before the saved or error notice.
            if (expandAndSave) {
                // savePlaylist() broadcasts either the saved or the error notice
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds when this intent reaches the front of the
            // queue.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Loads the saved playlist from the given file. Returns null if it is
     * missing, stale, unreadable or the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long desiredAgeMillis) {
        // The loader reads the file and records the timestamp stored in it; the playlist is
        // returned only if the load neither failed nor was cancelled and that timestamp is within
        // the allowed age.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age is the load time minus the saved timestamp. With the one-day default, a
                    // file saved 90,000,000 ms ago gives msecsOld 90,000,000 > 86,400,000, so it
                    // is STALE and null is returned. A timestamp in the future gives a negative
                    // age, which also counts as stale.
                    long msecsOld = loadTime - playlistLoader.timestamp;

                    if (desiredAgeMillis > 0
                            && (msecsOld < 0 || msecsOld > desiredAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments produce ERROR_SAVING and an error broadcast without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader with the saving loader lets onDestroy see a save in progress.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /****************************************************************************
     * Playlist status
     ****************************************************************************/
    /**
     * Stores the current status in shared preferences so other components can
     * read it.
     */
    private void setStatus(PlaylistStatus status) {
        // The field drives onDestroy and the broadcast extras; the preference copy is for other
        // components.
        this.status = status;

        SharedPreferences sharedPref =
                getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41016.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once setStatus returns, readStatus elsewhere
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                wrapper.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41016.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the stored status rather than the field, so callers need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio41016_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Broadcasts that no playlist was loaded from the given file.
     */
    private void broadcastNotFound(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers whether the file was missing, stale or unreadable.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist has been found and loaded.
     */
    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the filename and playlist id but no status extra.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status set just before the call; the filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix shared by this service's actions.
     */
    public static String getActionPrefix() {
        // Callers can match incoming actions against this prefix.
        return ACTION_PREFIX;
    }
}
