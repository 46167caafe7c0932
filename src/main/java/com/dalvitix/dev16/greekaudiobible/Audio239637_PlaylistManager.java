/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent's action. Results go out as local broadcasts, and each
 * step's status is written to SharedPreferences so other components can query it through the
 * static helpers. The static currentPlaylist links the steps: a successful load or expansion
 * replaces it, while expansion and saving read it, so LOAD (or setCurrentPlaylist) must come
 * before EXPAND or SAVE. CANCEL is caught in onStartCommand on the main thread, where it sets
 * flags and stops the running tasks; the worker checks these after each long step.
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
 * IntentService queues every started intent and hands them to onHandleIntent one by one on a
 * single background thread, so the handlers never overlap each other. The lifecycle callbacks run
 * on the main thread.
 */
public class Audio239637_PlaylistManager extends IntentService {

    /**
     * Action strings for incoming requests. The broadcast names below go through
     * LocalBroadcastManager, so they reach only receivers registered inside this app.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio239637.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a prefix different from the action prefix, so receivers must read extras
     * through these constants rather than rebuilding the keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file holding the last status under ATTRIB_STATUS. Because it is persisted,
     * it outlives this service instance.
     */
    private static final String STATUS_PREFS = "com.dalvitix.dev16.greekaudiobible.Audio239637.PlaylistManager";
    private static final String ATTRIB_STATUS = "STATUS";
    // One day
    private static final long DEFAULT_CACHE_TIMEOUT_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist lives on across service instances for as long as the process lives,
     * and later LOAD, EXPAND and SAVE intents share it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by the worker thread and read by onDestroy and broadcastError. volatile makes each
     * write visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader during LOAD and also the saver during SAVE, since savePlaylist reuses this
     * field. Both task fields are volatile so the main thread sees the instance the worker just
     * created and can stop it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio239637_PlaylistManager() {
        super("Audio239637_PlaylistManager");
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent runs, so every broadcast call below has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file task is stopped only when the status is not SAVING, so a save in progress is left to
     * finish while a load is halted. An expansion that is pending or running is cancelled in
     * either case.
     */
    @Override
    public void onDestroy() {
        // Cancel background tasks
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        // Finish
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, even while the worker is still busy
     * with an earlier intent. That is why CANCEL must be handled here and not in the queue. The
     * CANCEL intent is still passed to super, so it is queued too, and reaches onHandleIntent
     * later as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel this service if requested
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // Process onStartCommand as normal
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A value of 0 or
                // less turns the age check off in loadPlaylist.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_CACHE_TIMEOUT_MILLISECS);
                // Error if filename cannot be trusted
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load playlists
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // If cancelled or stopped before finishing then nullify result
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Send result
                Intent loadedIntent = new Intent();
                // currentPlaylist is replaced only when a playlist came back. Otherwise the status
                // set in loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, goes out as the
                // reason.
                if (playlist != null) {
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Retrieve source playlist
                Playlist source = Audio239637_PlaylistManager.currentPlaylist;
                String sourceId = null;
                if (source != null) {
                    sourceId = source.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Retrieve extras
                int fileInfoId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleInfoId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionInfoId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeInfoId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a non-empty filename. A null filename
                // passes this test but is then rejected in savePlaylist, which reports
                // ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist destination = null;

                // If cancelled then nullify result
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                // Expand playlist or track list
                else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before work starts, so
                        // onStartCommand or onDestroy can cancel it from the main thread while
                        // addTracks is running.
                        expandTask = new Playlist.PlaylistExpander(source.id, source.title);
                        expandTask.path = source.folder;
                        if (expandTask != null) {
                            // The four resource arrays are read here and passed to addTracks
                            // together. build() yields the expanded playlist.
                            String[] files = resources.getStringArray(fileInfoId);
                            String[] titles = resources.getStringArray(titleInfoId);
                            String[] descriptions = resources.getStringArray(descriptionInfoId);
                            String[] trackTypes = resources.getStringArray(trackTypeInfoId);
                            destination = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If cancelled or stopped before finishing then nullify results
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }
                // Send result
                if (destination != null) {
                    // AudioService is told about the source playlist. The shared playlist is then
                    // replaced by the expanded one, whose id goes into the broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                    // Broadcast expanded playlist
                    if (destination != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = destination;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, destination.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Save immediately if asked to
                    if (saveAfter) {
                        savePlaylist(destination, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds now, which may be the result of the
                // latest load or expansion.
                Playlist playlist = Audio239637_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }

        }
    }

    /**
     * Records the current time before loading and uses it to work out the file's age from the
     * loader's timestamp. For example, now = 1,000,000 and timestamp = 900,000 give age 100,000,
     * which is under the default 86,400,000, so the contents are read and the status becomes
     * FRESH. A timestamp in the future (negative age) also counts as STALE. A stale file returns
     * null without its contents being read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        fileTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileTask != null) {
            try {
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // If the task was cancelled without failing, neither branch runs: the status stays
                // LOADING, null is returned, and the caller's cancel check handles it.
                if (!(fileTask.isCancelled() || fileTask.hasFailed())) {
                    // File timestamp is out-of-bounds
                    long age = now - fileTask.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // Attempt to load playlist contents
                    else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileTask.hasFailed()) {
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
     * Rejects a null playlist or a null or empty filename before any file work. On success it
     * sends ACTION_PLAYLIST_SAVED with the filename; on an IOException it sends ACTION_ERROR
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate inputs
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set status
        setStatus(PlaylistStatus.SAVING);
        // Create save task
        fileTask = new Playlist.PlaylistLoader(playlist);
        // Save playlist
        try {
            if (fileTask == null) {
                return;
            }
            fileTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Notify success
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Updates the in-memory field first and then persists the name. commit writes synchronously on
     * the calling worker thread, so the value is stored before the matching broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ATTRIB_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. A stored name must match a
     * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(ATTRIB_STATUS)) {
            String statusName = prefs.getString(ATTRIB_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * These helpers read the persisted status, not the live service. They report the last status
     * written, whether or not a task is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns the staleness check off, so a file that loads without error is never
     * reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio239637_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return result;
    }

    /**
     * Adds the current status name so receivers can tell causes apart, such as ERROR_LOADING
     * versus CANCELLED_EXPANDING. Null filename or id extras are left out rather than sent as
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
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


    /**
     * Returns the prefix shared by every request and broadcast action name above.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }


}
