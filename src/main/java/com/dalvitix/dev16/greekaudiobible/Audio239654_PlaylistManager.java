/*
 * Runs playlist load, expand and save jobs on a background worker, one intent at a time, and
 * reports each outcome as a local broadcast. A load reads a playlist file and rejects it as stale
 * when it is older than the allowed age. On success the loaded playlist becomes the shared current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources,
 * replaces the current playlist with it and may then save it, while a save writes the current
 * playlist to a named file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can query progress through the static helpers. Cancel
 * requests are acted on in onStartCommand: they flag the running loader or expander, and the
 * worker then reports a cancelled status.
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
 * IntentService runs onHandleIntent on a single worker thread, so load, expand and save requests
 * run strictly in the order they were sent.
 */
public class Audio239654_PlaylistManager extends IntentService {

    /**
     * These are volatile because the worker thread writes them and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * ACTION_CANCEL sets this on the main thread; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239654.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * This is 86,400,000 ms, the default maximum playlist age for ACTION_LOAD, and it still fits
     * in an int.
     */
    public static final int DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    private static final String SHARED_PREF_FILE = "com.dalvitix.dev16.greekaudiobible.Audio239654.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * It is static, so the playlist outlives each service instance and is shared with callers of
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    static public String getActionPrefix() { return ACTION_PREFIX; }

    public Audio239654_PlaylistManager() {
        super("Audio239654_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save under way can finish;
        // otherwise a busy loader is stopped.
        if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.LoadState.STOPPED;
        }
        if(expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job that is already running on the worker.
        if(intent!=null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader!=null) {
                    loader.state = PlaylistLoader.LoadState.STOPPED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still queued, including CANCEL, which later reaches onHandleIntent and
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maximumPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DAY_IN_MILLISECONDS);
                if(filename!=null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename,maximumPlaylistAge);
                    // Cancellation is checked before the result, so a playlist that loaded but was
                    // cancelled is still reported as an error with CANCELLED_LOADING.
                    if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if(playlist!=null) {
                        if(playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename reports ERROR_LOADING without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The playlist is read once into a local, so every later step uses the same one
                // even if another thread reassigns the static field.
                final Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist!=null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each resource id must be set: a missing extra gives 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string fails this test; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) ? true : false);
                    // A cancel that arrived before the expansion started ends the job here without
                    // building anything.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,sourcePlaylist.id);
                        return;
                    } else if(sourcePlaylist!=null) {
                        final Resources resources = getResources();
                        if(resources!=null) {
                            // The expander is stored in the field before building, so a cancel or
                            // onDestroy on the main thread can reach it.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            expander.path = sourcePlaylist.folder;
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.baseUrl = sourcePlaylist.baseUrl;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;

                                // This builds a new playlist from the copied source attributes
                                // plus the four resource arrays; the current playlist is replaced
                                // only on success below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority, so a cancelled expansion is reported as an
                    // error even when playlist is non-null.
                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if(playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same worker call, after the EXPANDED broadcast,
                        // and moves status to SAVING, then to SAVED or ERROR_SAVING.
                        if(saveAfterExpand) {
                            savePlaylist(playlist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current at this moment, which may come from an
                // earlier load or expand.
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh; otherwise it
     * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader was cancelled without failing.
     */
    private Playlist loadPlaylistFile(final String filename, final long maximumPlaylistAge) {
        Playlist playlist = null;

        // A new loader replaces any earlier one in the field, so cancel and onDestroy act on this
        // load.
        loader = new PlaylistLoader();
        if(loader!=null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentTime - loader.timestamp;
                    // For example, with the default limit of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE, and a future timestamp (negative age) is also
                    // STALE; a limit of 0 or less accepts any age.
                    if (maximumPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maximumPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only when a load is fresh.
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
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * method writes the file and broadcasts either PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            // Status is set again because the expand path calls this directly while status is
            // EXPANDED; onDestroy relies on SAVING to leave the save running.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so cancel and onDestroy now act on this save's
            // loader instead of an older one.
            loader = new PlaylistLoader(playlist);
            if(loader!=null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Updates both the field for this instance and the preference that getStatus reads; commit
     * writes synchronously on the calling thread, which here is always the worker.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_FILE,Context.MODE_PRIVATE);
        if(sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor!=null) {
                editor.putString(STATUS_PREF_KEY,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance and returns UNKNOWN when none is stored; a
     * stored name that is not a PlaylistStatus makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FILE,Context.MODE_PRIVATE);
        if(sharedPreferences!=null && sharedPreferences.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    /**
     * An age limit of 0 turns off the staleness check, so a load from this intent accepts a file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Audio239654_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * The broadcast carries the current status field, so callers set the failing status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if(filename!=null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if(playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
