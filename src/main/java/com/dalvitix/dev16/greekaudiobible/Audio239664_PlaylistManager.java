/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The action of each intent selects a branch in
 * onHandleIntent. Load reads a file through a PlaylistLoader and checks its age. Expand builds a
 * new playlist from four resource string arrays on top of the shared current playlist, and save
 * writes the current playlist. Every step records its PlaylistStatus in a field and in shared
 * preferences, so other components can poll it through getStatus and the is... helpers. A cancel
 * intent is caught on the main thread in onStartCommand, where it can stop a loader or expander
 * that is already running.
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
 * Loads, expands and saves playlists in the background and reports the results through local
 * broadcasts. The current status is also kept in shared preferences.
 */
public class Audio239664_PlaylistManager extends IntentService {

    /**
     * Common prefix of every action and broadcast name; it is also the name of the
     * shared-preferences file that holds the status.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    /**
     * Result broadcasts go only to local receivers, and every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance; expand uses
     * it as its source and the save action writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the shared prefix with a trailing dot; every action and broadcast name starts with
     * this string.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + '.';
    }

    public Audio239664_PlaylistManager() {
        super("Audio239664_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress load or expansion
        if (status != PlaylistStatus.SAVING) {
            // The loader is stopped only when the status is not SAVING, because savePlaylist
            // reuses the same loader field for writing. The expander below is cancelled whatever
            // the status.
            if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, not in the queue, so it can reach work
            // that onHandleIntent is already doing. The intent still goes on to super and later to
            // onHandleIntent, which has no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default 86400000 ms (24 hours) applies.
                // createLoadIntent always sets 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading entirely and ends in ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A result is reported only if no cancel was requested and neither helper says
                    // it was cancelled. Otherwise the status becomes CANCELLED_LOADING,
                    // overwriting whatever loadPlaylist set.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastAndSetPlaylist(playlist, BROADCAST_PLAYLIST_LOADED, filename);
                        } else {
                            // A null playlist here means the file was missing, failed or stale.
                            // The status extra carries the reason set by loadPlaylist, such as
                            // NOT_FOUND or STALE.
                            broadcastStatus(BROADCAST_PLAYLIST_NOT_LOADED, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local so the whole expansion works on one playlist, even if the
                // static field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Missing extras read as resource id 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set to true and a filename that is not
                    // empty. A null filename passes this check, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source id and title; folder, baseUrl,
                            // album and artist are then copied, so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            expander.path = sourcePlaylist.folder;
                            if (expander != null) {
                                // The four arrays go to addTracks together, and build() turns the
                                // expander's contents into the new playlist.
                                final String[] fileList = res.getStringArray(filesResId);
                                final String[] titleList = res.getStringArray(titlesResId);
                                final String[] descriptionList = res.getStringArray(descriptionsResId);
                                final String[] trackTypeList = res.getStringArray(trackTypesResId);

                                expander.baseUrl = sourcePlaylist.baseUrl;
                                expander.album = sourcePlaylist.album;
                                expander.artist = sourcePlaylist.artist;
                                playlist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build wins over any playlist that was built, so
                    // nothing is stored or broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the source playlist before the new one is
                            // stored as current and broadcast.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            broadcastAndSetPlaylist(playlist, BROADCAST_PLAYLIST_EXPANDED, null);
                            if (saveAfterExpansion) {
                                // The save runs on the same worker thread right after the
                                // broadcast, so the status moves from EXPANDED to SAVING and then
                                // to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this queued intent runs. A null
                // playlist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Loads the file with a new loader kept in the field so a cancel can stop it. A playlist is
     * returned only when the load succeeded and the file is fresh enough, and each outcome sets
     * its own status. For example, with the default of 86400000, a file stamped 25 hours ago gives
     * an age of 90000000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Ignore the file
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else if (maxAgeMillisecs <= 0 || (now - loader.timestamp <= maxAgeMillisecs && now - loader.timestamp >= 0)) {
                    // Reached when the max age is 0 or less, meaning no limit, or when the age
                    // lies between 0 and the limit inclusive. A timestamp in the future gives a
                    // negative age and so counts as STALE.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error, and the caller
                // then sends PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it and broadcasts PLAYLIST_SAVED. Any
     * failure, including a null playlist or an empty filename, sets ERROR_SAVING and sends an
     * error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null &&
                filename != null &&
                !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, so onDestroy sees the SAVING status and leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The playlist is stored as current before the broadcast, so a receiver that calls
     * getCurrentPlaylist sees the new one. A null playlist sends nothing.
     */
    private void broadcastAndSetPlaylist(Playlist playlist, String action, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Error broadcasts carry the name of the status set just before, so receivers can tell which
     * step failed. The filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and stores the name under the key STATUS. commit writes synchronously, so
     * a getStatus call from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, not the field, so it works even when no service instance is
     * running; a missing key gives UNKNOWN. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent with a max age of 0, so the file is accepted however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239664_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }
}
