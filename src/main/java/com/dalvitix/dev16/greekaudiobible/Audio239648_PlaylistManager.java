/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, and reports each
 * outcome as an app-local broadcast. Clients start it with ACTION_LOAD (see createLoadIntent),
 * ACTION_EXPAND or ACTION_SAVE, and onHandleIntent dispatches on the action. Load reads a file
 * through a PlaylistLoader in loadPlaylist. Expand builds a PlaylistExpander from string-array
 * resources over the static currentPlaylist. Save writes currentPlaylist through savePlaylist.
 * Both load and expand replace currentPlaylist, and later expand and save requests read it, so
 * each of those needs an earlier load or a setCurrentPlaylist call. Each status change goes
 * through setStatus into SharedPreferences, so activities can query progress with getStatus and
 * the is* helpers without talking to the service. ACTION_CANCEL is caught in onStartCommand on the
 * main thread, so it can stop a loader or expander while onHandleIntent is still busy.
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

@SuppressWarnings("all")
public class Audio239648_PlaylistManager extends IntentService {

    /**
     * Every action shares this prefix, and BROADCAST_PREFIX extends it, so outgoing broadcasts
     * live under the same namespace as incoming actions.
     */
    protected static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239648.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only by ACTION_EXPAND together with EXTRA_FILENAME; savePlaylist still rejects a null
     * or empty filename and reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent, ACTION_LOAD uses one day (1000 * 60 * 60 * 24 = 86,400,000 ms); zero or a
     * negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";

    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so the playlist outlives a single intent and this service instance. It is shared by
     * the load, expand and save branches, and other classes reach it through the package-level
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager lbm;
    /**
     * Once ACTION_CANCEL sets this flag, it stays true for the rest of this service instance, so
     * later load and expand requests handled by it report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * This field mirrors the value persisted by setStatus; error and NOT_LOADED broadcasts send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239648_PlaylistManager() {
        super("Audio239648_PlaylistManager");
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

        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast through it.
        lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked STOPPED when the service goes away,
        // except while the status is SAVING, so shutdown does not interrupt a save in progress.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) storage.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        if(builder != null && (builder.isRunning() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be blocked in a load
            // or expand, so cancellation must act here. The intent is still passed to super and
            // queued, but it matches no branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(storage != null) storage.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                if(builder != null) builder.cancel();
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
                // The default maximum age applies only when the extra is missing; createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty name fails at once; broadcastError adds the filename only when
                // it is non-null, so an empty string is still sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a successful result: a cancel that arrives during the
                    // load discards the loaded playlist.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Audio239648_PlaylistManager.currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            lbm.sendBroadcast(result);
                        }
                    } else {
                        // create error intent
                        Intent result = new Intent();
                        // EXTRA_STATUS carries the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell an outdated file from
                        // a missing one.
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        lbm.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio239648_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0, so callers must supply all of them,
                    // because each one is passed straight to getStringArray.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrives before expansion starts skips building entirely.
                    if (cancelled) {
                        // create error intent
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes its id, title, folder, shuffle mode and repeat
                            // mode from the current playlist; only the track lists come from the
                            // resource arrays.
                            this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            builder.path = playlist.folder;
                            if (this.builder != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                builder.shuffleMode = playlist.shuffleMode;
                                builder.repeatMode = playlist.repeatMode;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // This check runs after build(), so a cancel during expansion discards the
                    // result even when build() returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        // create error intent
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is swapped before the broadcast, so EXPANDED receivers
                            // read the expanded playlist.
                            Audio239648_PlaylistManager.currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            lbm.sendBroadcast(result);
                        }
                        // if we should save after expanding, call savePlaylist()
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // create error intent
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving always writes the static current playlist; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = Audio239648_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds without cancellation and the file is young
     * enough; otherwise it returns null, and the status says why. For example, with a limit of
     * 86,400,000 ms, a file stamped 7,200,000 ms before now is FRESH, one stamped two days earlier
     * is STALE, and a future timestamp gives a negative age, which is STALE unless the limit is 0
     * or less. The loader is stored in the storage field so that cancel and onDestroy can reach
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is captured before the load, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillisecs = now - storage.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        loadedPlaylist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // File found, but deemed stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Handled by loadedPlaylist == null == FILE_NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader, assigned to storage with the status at SAVING so that
     * onDestroy leaves it running. Success broadcasts SAVED and returns early. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
                storage = new Playlist.PlaylistLoader(playlist);
                if (storage == null) {
                    return;
                }
                try {
                    storage.save(Audio239648_PlaylistManager.this, filename);
                    // 1 write the file...
                    setStatus(PlaylistStatus.SAVED);

                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    lbm.sendBroadcast(result);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * sees the new value; it also keeps the in-memory field in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239648.PlaylistManager", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored enum name
     * back to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = activity.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239648.PlaylistManager", MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 disables the staleness check, so a saved file loads no matter how old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239648_PlaylistManager.class); // Load: start service
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS always carries the current status, so receivers of the single ERROR action can
     * tell load, expand, save and cancel failures apart.
     */
    private void broadcastError(String filename, String playlistId) {
        // create error intent
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        lbm.sendBroadcast(result);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
