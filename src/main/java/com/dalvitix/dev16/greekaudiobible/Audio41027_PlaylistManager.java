/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value kept in private shared
 * preferences. LOAD reads a playlist file, rejects it as stale when it is older than a maximum
 * age, and on success stores it in a static field that other components read. EXPAND builds a
 * fuller playlist from that stored one using four string-array resources, stores the result and
 * can then save it; SAVE writes whatever is stored. CANCEL is intercepted in onStartCommand,
 * before queueing, so it can reach the loader or expander that is running. Static helpers let
 * other components read the persisted status and build a LOAD intent.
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
 * An {@link IntentService} subclass for handling asynchronous requests (expressed as
 * "intents") for loading and expanding playlists, saving them, and notifying other
 * app components of playlist status changes.
 * <p/>
 * Intents for this service carry one of these actions, prefixed with <code>com.dalvitix.dev16.greekaudiobible.Audio41027.PlaylistManager.action.</code>
 * <ul>
 * <li><code>LOAD</code> (requires a FILENAME extra)</li>
 * <li><code>EXPAND</code></li>
 * <li><code>SAVE</code></li>
 * <li><code>CANCEL</code></li>
 * </ul>
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio41027_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it, so EXPAND or SAVE before any successful LOAD finds null.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand reads and writes them on the main thread
     * while onHandleIntent replaces and reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once CANCEL arrives, later requests handled by this service
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it so getStatus can read it
     * without a reference to the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio41027_PlaylistManager() {
        super("Audio41027_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every outcome path sends its broadcast
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is stopped unless status is SAVING, which leaves a save in progress
        // untouched.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here on the main thread because intents for onHandleIntent wait in
            // a queue behind the running request; here it reaches the current loader or expander
            // at once.
            if (Audio41027_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(intent.getAction())) {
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
        // CANCEL intents are still passed on and queued, and onHandleIntent's CANCEL branch does
        // nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (Audio41027_PlaylistManager.getActionPrefix().concat("action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age is 24*60*60*1000 = 86,400,000 ms (one
            // day); createLoadIntent passes 0, which turns the age check off.
            final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            // A null filename yields an ERROR broadcast with no FILENAME extra, because
            // broadcastError skips null; an empty one is sent as "".
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over the result: a loaded playlist is discarded, not stored. The
            // expander left from an earlier EXPAND request also counts if it was cancelled.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    // send broadcast of loaded playlist
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(Audio41027_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers can fetch it through
                    // getLoadedPlaylist when PLAYLIST_LOADED arrives.
                    loadedPlaylist = playlist;
                    bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                    bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(bcIntent);
                }
            } else {
                // send broadcast that playlist failed to load
                Intent bcIntent = new Intent();
                bcIntent.setAction(Audio41027_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // loadPlaylist returned null; the STATUS extra gives the reason, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
                bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(bcIntent);
            }
        } else if (Audio41027_PlaylistManager.getActionPrefix().concat("action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy of the static is used, so a concurrent setLoadedPlaylist cannot change
            // the playlist in the middle of expanding it.
            Playlist partial = loadedPlaylist;
            if (partial == null) {
                // error expanding, because no playlist is loaded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = partial.id;
            // All four resource ids must be supplied: the default 0 is not a valid resource id,
            // and getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveAs = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING true and a filename other than "". A missing
            // filename passes this check, but savePlaylist then rejects the null and reports
            // ERROR_SAVING.
            final boolean save = !"".equals(saveAs)
                    && intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist full;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partial.id);
                return;
            } else if (partial != null) {
                Resources resources = getResources();
                if (resources == null) {
                    full = null;
                } else {
                    // Assigned to the field before the work starts, so that CANCEL and onDestroy
                    // can reach it while tracks are added.
                    expander = new Playlist.PlaylistExpander(partial.id, partial.title);
                    expander.path = partial.folder;
                    if (expander != null) {
                        String[] fileNamesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypePrefixes = resources.getStringArray(trackTypesResId);

                        // The arrays are passed in a fixed order: file names, titles,
                        // descriptions, track type prefixes.
                        full = expander.addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypePrefixes).build();
                    } else {
                        full = null;
                    }
                }
            } else {
                full = null;
            }

            // A cancel that arrived during addTracks or build is only seen here, and the built
            // playlist is then dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (full != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // notify AudioService that aspects of AudioItems have changed (due to playlist expansion)
                AudioService.onPlaylistExpanded(partial);

                if (full != null) {
                    // send broadcast of expanded playlist
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(Audio41027_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the stored one, so a later SAVE writes the
                    // expanded version.
                    loadedPlaylist = full;
                    bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", full.id);
                    broadcaster.sendBroadcast(bcIntent);
                }

                if (save) {
                    // Runs after the EXPANDED broadcast and moves status on to SAVED or
                    // ERROR_SAVING, so the persisted status no longer reads EXPANDED.
                    this.savePlaylist(full, saveAs);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Audio41027_PlaylistManager.getActionPrefix().concat("action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
            // Writes whatever LOAD or EXPAND last stored; with nothing stored, savePlaylist
            // reports ERROR_SAVING.
            this.savePlaylist(loadedPlaylist, filename);
        } else if (Audio41027_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load succeeded and was fresh; every other outcome returns
     * null and leaves its reason in status. Example: maximum age 86,400,000 ms and a timestamp
     * 90,000,000 ms before now gives STALE. A timestamp in the future also gives STALE, and a
     * maximum age of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before load runs, so that CANCEL can stop it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = (nowMillisecs - loader.timestamp);
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // notify AudioService that aspects of AudioItems have changed (due to playlist load)
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast; only success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy's SAVING check decides whether this
            // loader gets stopped.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcIntent = new Intent();
                bcIntent.setAction(Audio41027_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(bcIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41027.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41027.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant, so
            // renaming a PlaylistStatus constant makes an older stored value unreadable.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 disables the staleness check, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audio41027_PlaylistManager.getActionPrefix().concat("action.LOAD"), null, ctx, Audio41027_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Callers set status first, because the STATUS extra reads the field; FILENAME and PLAYLIST_ID
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(Audio41027_PlaylistManager.getActionPrefix().concat("broadcast.ERROR"));
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(bcIntent);
    }

    /**
     * Action and broadcast names are this prefix plus "action.X" or "broadcast.X"; extra keys use
     * a separate prefix that lacks "Audio41027".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41027.PlaylistManager.";
    }
}
