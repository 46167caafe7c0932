/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The last playlist that loaded or expanded
 * successfully is kept in a static field, which the expand and save requests read, so expanding
 * needs a prior load or setCurrentPlaylist. Each step also writes its status name to shared
 * preferences, so other components can poll progress through the static status helpers. A cancel
 * request is handled at once in onStartCommand on the main thread. It stops the loader and
 * expander that the worker thread is using.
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

public class Audio239658_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and the broadcast actions, and exposed through getActionPrefix
     * so receivers can match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.";
    private static final String SHARED_PREF_NAME = "com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS="com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance for as long as the process lives. It is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the main thread reads and stops them in onStartCommand and
     * onDestroy while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus. broadcastError and the not-loaded broadcast
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio239658_PlaylistManager() {
        super("Audio239658_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio239658_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; the service lifecycle runs onCreate before
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader that savePlaylist created, so it is left
        // running. Otherwise a pending or running load is marked STOPPED. The expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is intercepted here because onHandleIntent would only reach it after the current
        // request finishes. The cancelled flag is only ever set to true, so later requests queued
        // on this instance also see it. The intent still goes to super and is queued, and the
        // cancel branch of onHandleIntent then does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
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
                // When the extra is absent, the default maximum age is 24*60*60*1000 = 86,400,000
                // ms. createLoadIntent always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                // A null or empty filename sends an error broadcast whose status is ERROR_LOADING.
                // A null filename is left out of the extras.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is tested before the null result because a cancelled load also
                    // yields null. The expander may be left over from an earlier expand on this
                    // instance.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadFailedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadOkIntent = new Intent();
                            loadOkIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadOkIntent.putExtra(EXTRA_FILENAME, filename);
                            loadOkIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadOkIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio239658_PlaylistManager.getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // The caller must supply all four array ids. A missing extra gives 0, which
                    // expandPlaylist passes straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this emptiness test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The service is notified with the playlist as it was before expanding
                    final Playlist sourcePlaylist = playlist;
                    playlist = expandPlaylist(playlist,
                            filesResId,
                            titlesResId,
                            descriptionsResId,
                            trackTypesResId);

                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {

                        // When the flag is set, expandPlaylist has already sent the cancelled
                        // broadcast, so nothing more is sent here.
                        if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // EXPANDED is recorded before the optional save, which then moves the
                        // status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast,
                        // and its result goes out in a separate broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                final Playlist currentPlaylist = Audio239658_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Audio239658_PlaylistManager.this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Stores a new loader in the field so a cancel or onDestroy can stop it mid-load. The method
     * returns a playlist only when the load is fresh, and null in every other case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not add
                // to the playlist's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, with currentTime 100,000,000 and timestamp 10,000,000, diff is
                    // 90,000,000, which exceeds the default 86,400,000, so the playlist is STALE.
                    // A negative diff, meaning a timestamp in the future, is also stale when
                    // maxAgeMillis is positive.
                    final long diff = currentTime - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillis > 0 && ((diff < 0) || (diff > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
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

        return  playlist;
    }

    private Playlist expandPlaylist(Playlist playlist,
                                    int filesResId,
                                    int titlesResId,
                                    int descriptionsResId,
                                    int trackTypesResId) {
        // Sends its own cancelled broadcast; the caller then skips its expand error.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }

        // With no resources, the method returns null and the caller reports ERROR_EXPANDING.
        Resources res = getResources();

        if ((playlist == null) || (res == null)) {
            return null;
        }

        // The expander is kept in a field so onStartCommand and onDestroy can cancel it. It is
        // seeded with the source playlist's id and title.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // Copies the source playlist's folder and description so the expanded playlist keeps
            // them; a playlist holds no file type or extension to copy.
            expander.path = playlist.folder;
            expander.description = playlist.description;
            // The built result replaces the local reference, and the method returns that new
            // playlist instead of the source.
            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                    .build();
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist. Setting SAVING first makes
     * onDestroy leave that loader alone. Success broadcasts SAVED and returns early. A rejected
     * argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the new status is written synchronously and visible to
     * getStatus as soon as this returns. Callers that broadcast the status must call this first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted name and returns UNKNOWN if nothing was ever written. Because
     * preferences persist, the value may outlive the service, for example LOADING after the
     * process ends mid-load. valueOf throws on a stored name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Both helpers here read preferences once and compare the single value against two states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The explicit component targets this service. A maximum age of 0 makes loadPlaylist accept a
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio239658_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The status extra comes from the field, so setStatus must run before this method. The
     * filename and playlist id extras are added only when they are non-null.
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
}
