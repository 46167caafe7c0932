/*
 * Runs playlist work (loading a saved playlist file, expanding the current playlist with tracks
 * from string-array resources, and saving a playlist to a file) on an IntentService worker thread.
 * Each outcome is announced as a local broadcast. A status is also written to shared preferences,
 * where other components read it through the static helpers. Loaded and expanded playlists are
 * kept in the static currentPlaylist, and expand and save both work on that field, so a load or
 * setCurrentPlaylist must come before them. A cancel request reaches onStartCommand on the main
 * thread and stops the loader or expander that the worker is using.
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * load, expand and save never overlap with each other; only onStartCommand and onDestroy run on
 * the main thread alongside them.
 */
public class Audio41039_PlaylistManager extends IntentService {
    /**
     * Besides prefixing action and broadcast names, this string is the name of the shared
     * preferences file that holds the status.
     */
    private static final String sActionPrefix = "com.dalvitix.dev16.greekaudiobible.Audio41039.PlaylistManager";
    private static final String sExtraPrefix = "com.dalvitix.dev16.greekaudiobible.PlaylistManager";

    static final String ACTION_CANCEL = sActionPrefix + ".action.CANCEL";
    static final String ACTION_LOAD = sActionPrefix + ".action.LOAD";
    static final String ACTION_EXPAND = sActionPrefix + ".action.EXPAND";
    static final String ACTION_SAVE = sActionPrefix + ".action.SAVE";

    public static final String EXTRA_FILENAME = sExtraPrefix + ".extra.FILENAME";
    public static final String EXTRA_STATUS = sExtraPrefix + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = sExtraPrefix + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = sExtraPrefix + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = sExtraPrefix + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = sExtraPrefix + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = sExtraPrefix + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = sExtraPrefix + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = sExtraPrefix + ".extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_ERROR = sActionPrefix + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = sActionPrefix + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = sActionPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = sActionPrefix + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = sActionPrefix + ".broadcast.PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance; it is written by a successful load or
     * expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcasts report it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set by a cancel request and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio41039_PlaylistManager() {
        super("Audio41039_PlaylistManager");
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
        // A running load is marked STOPPED unless the status is SAVING, so a save in progress is
        // left to finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is acted on here, not in onHandleIntent, because the worker queue runs in
            // order and would only reach a cancel intent after the current load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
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

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day (24 × 60 × 60 × 1000 = 86400000
                // ms); loadIntent passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                // A cancel from any source wins over a result, so currentPlaylist is left
                // unchanged even if the file was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status explains the failure to receivers, for example STALE, NOT_FOUND
                    // or ERROR_LOADING set inside loadPlaylist.
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the same playlist for the whole expansion even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String unexpandedPlaylistId = null;
                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    if (unexpandedPlaylist != null) {
                        unexpandedPlaylistId = unexpandedPlaylist.id;
                    }
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                } else if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the playlist's id, title and folder; the four arrays
                        // are then passed to addTracks in the order files, titles, descriptions,
                        // track types.
                        expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.title);
                        expander.path = unexpandedPlaylist.folder;
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because cancel() can be called from the main thread while
                // addTracks is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the unexpanded playlist before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on a plain ACTION_SAVE writes the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs within this same intent, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is current gets saved; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
     * every other path leaves null and records why in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the playlist's age.
                final long currentTimeInMilliseconds = System.currentTimeMillis();
                loader.load(Audio41039_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeInMilliseconds =
                            currentTimeInMilliseconds - loader.timestamp;
                    // Example: with the default limit of 86400000, a timestamp 90000000 ms old is
                    // STALE; a timestamp in the future gives a negative age and is also STALE; a
                    // limit of 0 or less skips the check.
                    if (maxAgeInMilliseconds > 0L && (playlistAgeInMilliseconds < 0L ||
                            playlistAgeInMilliseconds > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(Audio41039_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Replaces the loader field with one built from the playlist, so cancel and onDestroy act on
     * the save. A missing playlist or filename, or an IOException, falls through to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio41039_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes to the field and to the preferences file in mode 0 (private); commit writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences(sActionPrefix, 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor e = sharedPreferences.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored strings come from name() in
     * setStatus, so valueOf turns them back into the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(sActionPrefix, 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String status = sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * These helpers report the last status written, which stays in preferences after the service
     * stops, not whether work is running right now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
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
     * The max age of 0 means a playlist of any age is accepted when this intent is handled.
     */
    static Intent loadIntent(Context context, final String filename) {
        final Intent i = new Intent(Audio41039_PlaylistManager.ACTION_LOAD, null,
                context, Audio41039_PlaylistManager.class);
        i.putExtra(Audio41039_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio41039_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return i;
    }

    /**
     * Every ACTION_ and BROADCAST_ name begins with this prefix followed by a dot.
     */
    public static String getActionPrefix() {
        return sActionPrefix + ".";
    }

    /**
     * The current status is always included; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (unexpandedPlaylistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }
}
