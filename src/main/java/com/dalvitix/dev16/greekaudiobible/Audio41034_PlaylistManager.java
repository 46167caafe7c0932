/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying the filename, playlist id or
 * status name. A load reads a file through PlaylistLoader, keeps it only if it is fresh enough,
 * and makes it the static current playlist. An expand needs that current playlist first: it builds
 * a fuller playlist from four string-array resources plus the current playlist's metadata, and can
 * save it afterwards. A save writes the current playlist. Status is kept in a volatile field and
 * in shared preferences for other components, and cancel requests reach the worker through
 * volatile flags set on the main thread.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio41034_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the last status under the key "STATUS"; it outlives this service
     * instance, which is how getStatus can read the status from any context.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager";
    /**
     * Prefix for the action and broadcast names only; the extras below are built from their own
     * separate prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.";
    }
    /**
     * Actions handled in onHandleIntent; a cancel is also intercepted earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Outgoing broadcasts go through LocalBroadcastManager, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX
            = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds; zero or less turns the age check off, and a missing
     * extra means one day.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name, which receivers can turn back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;

    /**
     * Static, so it survives between requests even if the service instance is destroyed; a
     * successful load or expand sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy runs on the main thread;
     * broadcastError and the not-loaded broadcast report whatever value it holds at that moment.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander of the latest request, kept in fields so onStartCommand and
     * onDestroy can stop them from the main thread; each load and each save replaces loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Only ever set to true, by a cancel request; after that, every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio41034_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super(Audio41034_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save, because then the field holds the loader that
        // savePlaylist uses for writing, not one that is loading.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.STOPPED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request that is already running on the worker; the cancel intent is still passed on,
        // and its branch in onHandleIntent does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = PlaylistLoader.LoadState.STOPPED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // createLoadIntent sends 0 here, which turns the freshness check off.
                long maxAge
                        = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, so a cancel during the load overrides even a
                    // successful result; the expander test also catches a cancelled expander left
                    // over from an earlier expand request.
                    if (cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers can
                            // read it through getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            successIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        // A stale or missing file is sent as not-loaded rather than as an error,
                        // and the status extra tells which case occurred.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; otherwise the error broadcast has neither a
                // filename nor an id.
                Playlist playlistInfo = currentPlaylist;
                if (playlistInfo == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = playlistInfo.id;
                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an unknown id such as the default 0.
                int filesResId = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // An empty filename turns saving off whatever the extra says; a null filename
                // keeps the flag, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false
                        : intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistInfo.id);
                    return;
                } else if (playlistInfo != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the work starts, so a cancel from
                        // onStartCommand can reach it while addTracks runs.
                        expander = new PlaylistExpander(playlistInfo.id, playlistInfo.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res
                                    .getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            // The new playlist takes its id and title from the constructor and
                            // copies its folder, artist, description and album from the current
                            // playlist.
                            expander.path = playlistInfo.folder;
                            expander.artist = playlistInfo.artist;
                            expander.description = playlistInfo.description;
                            expander.album = playlistInfo.album;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel during expansion throws away even a finished
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService gets the playlist as it was before expansion, and it is called
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlistInfo);
                    
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager
                                .sendBroadcast(expandedIntent);
                    }

                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers get EXPANDED first and then SAVED or ERROR, and status moves on to
                    // SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist, not a playlist taken from the intent.
                Playlist playlistInfo = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlistInfo, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough; otherwise it returns null and status tells why. Age is the time before the load
     * minus loader.timestamp. With maxAge 86400000 and a timestamp two hours old, age is 7200000,
     * so FRESH. A timestamp in the future gives a negative age, which is STALE unless maxAge ≤ 0.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so the time spent loading is not counted in the age.
                long oldestMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure leaves status at LOADING; the caller then sees
                // loader.isCancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillisecs = oldestMillisecs - loader.timestamp;
                if (maxAgeMillisecs <= 0
                        || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    Playlist loadedPlaylist;
                    loadedPlaylist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller makes this the current playlist.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist. Success sends PLAYLIST_SAVED
     * with the filename, and an IOException ends in ERROR_SAVING. Status is set to SAVING again
     * here because the expand path calls this directly.
     */
    private void savePlaylist(Playlist playlistInfo, String filename) {
        if (playlistInfo == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replacing loader here is the case that onDestroy's SAVING test guards.
        loader = new PlaylistLoader(playlistInfo);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so by the time this returns, getStatus
     * from another context sees the new value; mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored string must be a name written by
     * setStatus, since valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 makes the load accept a stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context appCtx, String filename) {
        Intent filenameActIntent = new Intent(ACTION_LOAD,
                null, appCtx, Audio41034_PlaylistManager.class);
        filenameActIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        filenameActIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return filenameActIntent;
    }

    /**
     * The status extra is the current field value, so callers set the status before calling; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent expansionErrorIntent = new Intent();
        expansionErrorIntent.setAction(
                BROADCAST_ERROR);
        expansionErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expansionErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            expansionErrorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            expansionErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(expansionErrorIntent);
    }
}
