/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, as queued requests handled one at a time on the IntentService worker
 * thread. Results reach other components as local broadcasts, while the playlist itself sits in a
 * static field read and written through getCurrentPlaylist and setCurrentPlaylist. Each step
 * records a status both in a field and in shared preferences, so other code can query progress
 * through getStoredStatus without binding to the service. Cancel requests skip the queue in
 * onStartCommand; the load and expand branches check for cancellation after their work.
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
public class Audio41033_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread. It stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save and never cleared, so the main thread can reach whichever
     * loader ran last in order to stop it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an expand and kept afterwards, so the cancel check in a later load also sees an
     * expander that was cancelled earlier.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the cancel action sets this, and nothing resets it. Once set, any later load or expand
     * handled by this instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.";
    }
    /**
     * Must be declared before the constants that concatenate it, since an initializer cannot refer
     * by simple name to a static field declared further down.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    /**
     * When loading, a value of 0 or less turns off the age check. A missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Expand reads these four resource IDs with a default of 0. Callers must supply all four, or
     * getStringArray throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives this service instance and is shared with other classes
     * through the two accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return  currentPlaylist; }

    public Audio41033_PlaylistManager() {
        // The name given to the IntentService superclass.
        super("Audio41033_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because every handler and broadcastError send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;        // Cancels the loader - but only if status != SAVING
        }

        // Only an expander that is still pending or running is cancelled. A finished one is left
        // as it is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();      // Cancels the expander
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy and does not wait its turn.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;        // Cancels the loader
                }

                if (expander != null) {
                    expander.cancel();      // Cancels the expander
                }

                // stopSelf without a start ID asks to stop the whole service, not just this
                // request.
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // When the filename is null, broadcastError leaves out the filename extra and
                // sends only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any one of three signals marks this load as cancelled: the service flag, the
                    // loader's own state, or an expander that is kept from an earlier expand.
                    if (cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {

                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                        } else {
                            // Notify listeners that the playlist was not loaded
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist has already set the status to STALE, NOT_FOUND or
                            // ERROR_LOADING, or left it at LOADING. Sending it lets receivers tell
                            // these outcomes apart.
                            notifyIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                boolean savePlaylistToFile = false;
                String filename = null;
                String oldPlaylistId = null;

                // A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // swap the source during expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    oldPlaylistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
                // and an error broadcast after the EXPANDED broadcast has gone out.
                savePlaylistToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;

                } else {
                    if (sourcePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Create a playlist expander and copy current playlist info to it
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            // The source playlist's folder is copied, so the expanded playlist
                            // keeps the same location.
                            expander.path = sourcePlaylist.folder;

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeIds = res.getStringArray(trackTypesResId);


                                // addTracks returns the expander itself, and build then creates a
                                // new Playlist object. The source playlist is not replaced until
                                // the broadcast below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypeIds).build();
                            }
                        }
                    }
                }

                // The expander may be cancelled from the main thread while it builds.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist before currentPlaylist points
                    // at the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The success broadcast carries the new playlist's id, while error
                        // broadcasts from this branch carry oldPlaylistId.
                        currentPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    if (savePlaylistToFile) {
                        // Runs after the EXPANDED broadcast. Status then moves to SAVING and on to
                        // SAVED or ERROR_SAVING, with a second broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                //Handled in onStartCommand instead, since it needs to stop the current task quickly

            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail, and passed the age
     * check. A cancelled load returns null with status still LOADING. For example, with maxAge
     * 86400000 and a timestamp 90000000 ms old, age exceeds the limit, status becomes STALE and
     * null is returned. With maxAge 0 the age check is skipped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        // Local copy of the loader, so a reassignment of the field elsewhere cannot turn this null
        // check into a check on a different loader.
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;

        if (currentLoader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means a timestamp later than now, and that is also treated as
                    // stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is only notified for a fresh playlist, before the LOADED
                        // broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the field. Because status is SAVING, onDestroy
     * leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) { return; }

            try {
                // On success the SAVED broadcast carries the filename. On IOException the status
                // becomes ERROR_SAVING and an error broadcast follows.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent notifyIntent = new Intent();
                notifyIntent.setAction(ACTION_PLAYLIST_SAVED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notifyIntent);

            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * commit writes synchronously, so the stored status is readable through getStoredStatus as
     * soon as this returns. That suits the worker thread, where blocking is acceptable.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) return;
        edit.putString("STATUS", newStatus.name());
        edit.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return defaultStatus;
        if (preferences.contains("STATUS")) {
            String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(status);
        }
        return defaultStatus;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand started by this service is the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike the other helpers, this one counts SAVING as busy, which also covers the save that
     * can follow an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is set to 0, which turns off the staleness check, so any file that reads without
     * error loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio41033_PlaylistManager.ACTION_LOAD, null, context, Audio41033_PlaylistManager.class);
        intent.putExtra(Audio41033_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio41033_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }

        broadcastManager.sendBroadcast(notifyIntent);
    }
}
