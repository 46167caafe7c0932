/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording its progress as a PlaylistStatus name in a
 * private SharedPreferences file. Callers start it with a LOAD, EXPAND or SAVE intent, and
 * onHandleIntent dispatches on the action. The loaded or expanded playlist is kept in a static
 * field, so a later EXPAND or SAVE intent works on the result of an earlier LOAD. A CANCEL intent
 * is intercepted in onStartCommand on the main thread, where it sets the cancelled flag and stops
 * the running loader or expander. Other components read the persisted status through the static
 * getStatus helpers.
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

public class Audio239653_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every ACTION_ and BROADCAST_ string below begins with it, but
     * the EXTRA_ keys do not.
     */
    private final static String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239653.PlaylistManager.";

    private final static String ACTION_BASE = "com.dalvitix.dev16.greekaudiobible.Audio239653.PlaylistManager.action.";

    // Actions we can listen for
    public final static String ACTION_LOAD = ACTION_BASE
                                                + "LOAD";

    /**
     * Works on currentPlaylist, so a LOAD must have succeeded or setCurrentPlaylist must have been
     * called first.
     */
    public final static String ACTION_EXPAND = ACTION_BASE
                                                + "EXPAND";

    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public final static String ACTION_SAVE = ACTION_BASE
                                                + "SAVE";

    /**
     * Acted on in onStartCommand, not in onHandleIntent.
     */
    public final static String ACTION_CANCEL = ACTION_BASE
                                                + "CANCEL";

    // Actions that may be broadcasted
    private final static String BROADCAST_BASE = "com.dalvitix.dev16.greekaudiobible.Audio239653.PlaylistManager.broadcast.";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and is sent only after currentPlaylist has
     * been replaced.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
                                                + "PLAYLIST_LOADED";

    /**
     * Sent when loading finished without cancellation but produced no playlist; EXTRA_STATUS gives
     * the reason, such as STALE or NOT_FOUND.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
                                                                    + "PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
                                                                + "PLAYLIST_EXPANDED";

    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
                                                            + "PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when known.
     */
    public final static String BROADCAST_ERROR = BROADCAST_BASE
                                                    + "ERROR";

    // Extra stuff for passing in
    public final static String EXTRA_BASE = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";

    /**
     * When absent, LOAD uses 24 * 3600 * 1000 = 86,400,000 ms; a value of 0 or less turns the
     * staleness check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
                                                            + "MAX_AGE_MILLISECS";

    public final static String EXTRA_FILENAME = EXTRA_BASE
                                                    + "FILENAME";

    // Resource IDs of string arrays
    public final static String EXTRA_FILES_RES_ID = EXTRA_BASE
                                                        + "FILES_RES_ID";

    public final static String EXTRA_TITLES_RES_ID = EXTRA_BASE
                                                        + "TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
                                                                + "DESCRIPTIONS_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
                                                                + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
                                                                + "SAVE_AFTER_EXPANDING";

    // Extra stuff for receiving
    public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE
                                                    + "PLAYLIST_ID";

    public final static String EXTRA_STATUS = EXTRA_BASE
                                                + "STATUS";

    // Extra stuff for recording state transitions
    private final static String PREF_FILENAME = "com.dalvitix.dev16.greekaudiobible.Audio239653.PlaylistManager";

    private final static String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance, which is destroyed once its intent queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; it holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander builder;

    /**
     * Once set by CANCEL it stays true for the rest of this instance, so later queued LOAD and
     * EXPAND intents report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy sent in broadcasts; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239653_PlaylistManager() {
        super("Audio239653_PlaylistManager");
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, since store then holds the loader that is writing
        // the file; a pending or running expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the intent currently being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                if (builder != null)
                    builder.cancel();
                // stopSelf without a start id stops the service even if intents are still queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 3600 * 1000 is computed in int arithmetic and fits, since 86,400,000 is
                // well under the int limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
                    // through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                        (store != null && (store.isCancelled())) ||
                        (builder != null && (builder.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps this run on one playlist even if the static field changes
                // meanwhile.
                final Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = toExpand.id;
                    // All four ids must name string arrays; when an extra is missing its id is 0,
                    // which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mediaMetadataResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING, so null plus the flag yields an error broadcast rather than a
                    // skipped save.
                    final boolean save = !"".equals(filename)
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist pl;
                    // Returns straight after the cancellation broadcast, so no expander is
                    // created.
                    if (cancelled) {
                        pl = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand == null)
                        pl = null;
                    else {
                        final Resources resources = getResources();
                        if (resources == null)
                            pl = null;
                        else {
                            // The expander takes id and title here, and folder and language are
                            // copied from the playlist being expanded.
                            builder = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            builder.path = toExpand.folder;
                            if (builder == null)
                                pl = null;
                            else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] mediaMetadatas = resources.getStringArray(mediaMetadataResId);
                                builder.language = toExpand.language;
                                pl = builder.addTracks(files, titles, descs, mediaMetadatas).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        Intent i;
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is swapped for the expanded one just below.
                        AudioService.onPlaylistExpanded(toExpand);

                        if (pl != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving comes after the EXPANDED broadcast, so the persisted status moves
                        // on to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(pl, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the stored one is fresh, and null on staleness, failure,
     * cancellation or a missing file; store is a field so CANCEL and onDestroy can stop this load.
     * For example, with maxAge 3,600,000 and a timestamp two hours old, timeSince is 7,200,000, so
     * the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist pl = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING; onHandleIntent detects it
                // through store.isCancelled.
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long timeSince = now - store.timestamp;
                    // A negative timeSince, from a timestamp later than now, is also treated as
                    // stale.
                    if (maxAge > 0 && (timeSince < 0 || timeSince > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        pl = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Ends either with SAVED and a PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an error
     * broadcast, including when the IOException is caught.
     */
    private void savePlaylist(final Playlist pl,
                              final String filename) {
        // Save new playlist
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces store with a loader wrapping pl; because status is SAVING, onDestroy does
            // not stop it.
            store = new Playlist.PlaylistLoader(pl);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the new value is stored before the
     * next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefFile = getSharedPreferences(PREF_FILENAME,
                                                                Context.MODE_PRIVATE);
        if (prefFile != null) {
            final SharedPreferences.Editor edit = prefFile.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Yields UNKNOWN when no status has been stored; otherwise the stored name is passed to
     * PlaylistStatus.valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefFile = wrapper.getSharedPreferences(PREF_FILENAME,
                                                                        Context.MODE_PRIVATE);
        if (prefFile != null && prefFile.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefFile.getString(PREF_STATUS,
                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * True only while an expansion has been started and no later status has been recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the statuses set at the start of LOAD and EXPAND handling, before any outcome is
     * recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the statuses set at the start of SAVE and EXPAND handling.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns the staleness check off, so any stored playlist that loads without
     * failure is accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio239653_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the status field at send time, so callers must call setStatus first, as each call site
     * does.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
	}
}
