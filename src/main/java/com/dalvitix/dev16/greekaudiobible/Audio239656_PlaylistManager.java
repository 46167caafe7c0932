/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process local broadcasts. Each request sets a status that is
 * kept in a field and also committed to shared preferences, so other components can poll it
 * through the static read helpers without binding to the service. A playlist that loads or expands
 * successfully goes into a static slot that later expand and save requests read, so those requests
 * only work after a load or expand has stored one. A cancel intent is caught on the main thread
 * before it reaches the queue, and it stops the running loader or expander through shared volatile
 * fields.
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

public class Audio239656_PlaylistManager extends IntentService {

    public static String getActionPrefix() { return "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager."; }
    public static final String PARAM_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    public static final String PARAM_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    public static final String PARAM_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as milliseconds: a value of 0 or less turns off the age check in loadPlaylist, and a
     * missing extra falls back to one day.
     */
    public static final String PARAM_MAX_PLAYLIST_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_FILE_BIBLE_DB_LOADED_ACTION = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_FOUND_ACTION = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_ACTION = "com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.ERROR";

    public Audio239656_PlaylistManager() {
        super("Audio239656_PlaylistManager");
    }

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; replaced by a new loader on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Shared by all instances and by other classes in the package; set only when a load or expand
     * succeeds, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Private and only ever set to true, so once a cancel arrives, every later load or expand
     * handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; error and not-loaded broadcasts copy its name so
     * receivers can see the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any request is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish; otherwise a pending or
        // running loader is told to stop, and a pending or running expander is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING)
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so the cancel acts here at once instead of waiting its turn in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        Playlist playlist = null;
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so pollers see the request even if the filename check fails
            // a moment later.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PARAM_FILENAME);
            // 86400000 ms is 24 hours; createLoadIntent sends 0 instead, which disables the age
            // check.
            final long maxPlaylistAge = intent.getLongExtra(PARAM_MAX_PLAYLIST_AGE_MILLISECS, 86400000L);
            // A null or empty filename is rejected before any storage access, with an error
            // broadcast whose status is ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxPlaylistAge);
            // Cancellation wins over a result: even a playlist that did load is reported as
            // CANCELLED_LOADING when the flag or either helper says cancelled.
            if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else {
                // Reached when loadPlaylist returned null, for example after NOT_FOUND, STALE or
                // ERROR_LOADING; receivers tell which from the status extra.
                broadcastNotLoaded(playlist, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist stored by an earlier load or expand; without one
            // the request fails with ERROR_EXPANDING and carries no filename or id.
            final Playlist playlistOriginal = Audio239656_PlaylistManager.getCurrentPlaylist();
            if (playlistOriginal == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistOriginal.id;

            // All four ids must name string-array resources, since each is passed straight to
            // getStringArray; 0 is only the fallback for an absent extra.
            final int fileIdListResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
            final int titleListResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
            final int descriptionListResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeListResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(PARAM_FILENAME);
            // A null filename passes this check, but savePlaylist then rejects it with
            // ERROR_SAVING; an empty filename skips saving altogether.
            final boolean saveAfterBuilding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistOriginal.id);
                return;
            } else if (playlistOriginal != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander copies the stored playlist's id, title, folder, description,
                    // album and author, then takes its tracks from the four arrays before build
                    // produces the new playlist.
                    playlistBuilder = new Playlist.PlaylistExpander(playlistOriginal.id, playlistOriginal.title);
                    playlistBuilder.path = playlistOriginal.folder;
                    if (playlistBuilder != null) {
                        final String[] fileIdList = res.getStringArray(fileIdListResId);
                        final String[] titleList = res.getStringArray(titleListResId);
                        final String[] descriptionList = res.getStringArray(descriptionListResId);
                        final String[] trackTypeList = res.getStringArray(trackTypeListResId);
                        playlistBuilder.description = playlistOriginal.description;
                        playlistBuilder.album = playlistOriginal.album;
                        playlistBuilder.author = playlistOriginal.author;
                        playlist = playlistBuilder.addTracks(fileIdList, titleList, descriptionList, trackTypeList).build();
                    }
                }
            }
            // An expander cancelled from the main thread during build reports CANCELLED_EXPANDING
            // with the original id, even if build returned a playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the original playlist, while the broadcast below carries
                // the expanded one and stores it as current.
                AudioService.onPlaylistExpanded(playlistOriginal);
                broadcastPlaylistExpanded(playlist, playlist.id);

                // Saving runs within the same worker call, so its SAVED or ERROR_SAVING result is
                // broadcast after the expanded broadcast.
                if (saveAfterBuilding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(PARAM_FILENAME);
            // Saves whatever playlist the last load or expand stored; if there is none,
            // savePlaylist fails with ERROR_SAVING.
            savePlaylist(Audio239656_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //Nothing to do
        }
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        // A new loader for each call replaces the previous one, so cancel and onDestroy act on the
        // most recent load.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The age is measured against the time taken before load runs, not after it
                // returns.
                long loadStartTime = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Can be cancelled
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                //Check if playlist is older than max age allowed
                long playlistAge = loadStartTime - playlistStore.timestamp;
                if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a playlist within the age limit is built, marked FRESH and handed to
                    // AudioService; onHandleIntent stores it as current later, when it broadcasts.
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
        boolean error = false;
        // A null playlist, or a null or empty filename, fails before any loader is created and
        // broadcasts ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            error = true;
        }
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist becomes playlistStore, so a cancel during the write
            // sets its state to STOPPED, while onDestroy leaves it alone because the status is
            // SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the filename, with no status or playlist id.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart; the playlist
     * parameter is not read.
     */
    private void broadcastNotLoaded(Playlist playlist, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_FOUND_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) broadcast.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The playlist is stored as current before the broadcast is sent, so a receiver reacting to it
     * already finds the new playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_FILE_BIBLE_DB_LOADED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio239656_PlaylistManager.setCurrentPlaylist(playlist);
            if (filename != null) broadcast.putExtra(PARAM_FILENAME, filename);
            broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio239656_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    /**
     * Either identifier may be null and is then left out, so receivers must handle a broadcast
     * that carries only the status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) broadcast.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static final String KEY_STATUS = "STATUS";
    /**
     * commit writes synchronously on the calling worker thread, so the stored value is in place
     * before the matching broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet, and the stored name must match a
     * PlaylistStatus constant for valueOf to accept it; the value persists in preferences, so it
     * keeps its last state, such as LOADING, until a later request writes another.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            statusRead = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return statusRead;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so loads started through this helper accept a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio239656_PlaylistManager.ACTION_LOAD, null, context, Audio239656_PlaylistManager.class);
        intent.putExtra(Audio239656_PlaylistManager.PARAM_FILENAME, filename);
        intent.putExtra(Audio239656_PlaylistManager.PARAM_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

}
