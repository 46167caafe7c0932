/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent
 * picks the work by intent action. LOAD reads a file through a PlaylistLoader and checks its age.
 * EXPAND builds a new playlist from the static current playlist plus string-array resources. SAVE
 * writes the current playlist. A successful load or expand replaces the static current playlist,
 * which later EXPAND and SAVE requests read. Each status change is also persisted to private
 * SharedPreferences so other components can query progress through the static helpers, while
 * CANCEL is intercepted on the main thread so it can reach work already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41021_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.CANCEL";
    /**
     * Outgoing broadcasts; all are sent with CATEGORY_DEFAULT through the local broadcast manager,
     * so only receivers registered in this process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * When absent, onHandleIntent uses one day; a value of zero or less turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of string arrays used by EXPAND, each read with a default of 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives a single service instance; an IntentService stops itself
     * once its queue is empty, but the value stays for the life of the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared here, so every later request handled by this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio41021_PlaylistManager() {
        super("Audio41021_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio41021_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio41021_PlaylistManager.currentPlaylist;
    }

    /**
     * Keeps the trailing dot; setStatus and getStoredStatus cut it off to name the preferences
     * file, so both must derive the name the same way.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left alone so the write can finish; otherwise a
     * loader that is still loading or saving is marked STOPPED. Any running or pending expander is
     * always cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because onStartCommand runs on the main thread at once, whereas
     * onHandleIntent would queue it behind the request it is meant to stop. The intent is still
     * passed to super, so it also reaches onHandleIntent later, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty name skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from the flag, the loader or the expander wins even if a playlist
                    // was read: status becomes CANCELLED_LOADING and the current playlist is not
                    // replaced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent;
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist see
                                // the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist found
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason left by loadPlaylist, e.g. STALE for a file older
                            // than the limit or NOT_FOUND for a missing file.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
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
                Intent broadcastIntent;
                // Read into a local once, so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for error broadcasts, since the static playlist may change before they are
                // sent.
                final String oldPlaylistId = inputPlaylist.id;
                Playlist playlist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(expandedPlaylistFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before any work so a CANCEL on the main thread can
                        // reach it through expander.cancel().
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        expander.path = inputPlaylist.folder;
                        if (expander != null) {
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no string array, including the default 0.
                            String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.title = inputPlaylist.title;
                            currentExpander.artist = inputPlaylist.artist;
                            currentExpander.description = inputPlaylist.description;
                            currentExpander.album = inputPlaylist.album;
                            playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build so a cancel that arrives during addTracks or build discards
                // the result and leaves the current playlist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the input playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread, so status goes EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, expandedPlaylistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING when there is no current playlist or no file
                // name.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Creates a new loader in the field so CANCEL can stop it. Returns null unless the file loaded
     * without cancel or failure and is within the age limit; the status field records why.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before loading, so the time the load takes does not count towards the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAgeMillis = currentTimeMillis - loader.timestamp;
                    // With the one-day limit, a file stamped 90,000,000 ms ago gives age
                    // 90,000,000 > 86,400,000, so it is STALE and null is returned. A timestamp in
                    // the future gives a negative age and is also stale. A limit of 0, as
                    // createLoadIntent sends, accepts any age.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader and writes it. On success it broadcasts PLAYLIST_SAVED
     * and returns; a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(final Playlist inputPlaylist, final String fileName) {
        if (inputPlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(inputPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and persists the name under "STATUS". commit writes synchronously, so a
     * getStoredStatus call from another component sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name of PlaylistStatus.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so the answer does not depend on a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns the staleness check off, so a saved file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio41021_PlaylistManager.ACTION_LOAD, null, context,
                Audio41021_PlaylistManager.class);
        intent.putExtra(Audio41021_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio41021_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * EXTRA_STATUS carries the current status field, so callers set the status before calling.
     * Filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Audio41021_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio41021_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
