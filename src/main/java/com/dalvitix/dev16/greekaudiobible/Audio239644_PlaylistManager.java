/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist,
 * expands the current playlist into a full one from string-array resources, or saves the current
 * playlist. Each job records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static query methods can read progress from any Context. Each job reports its outcome
 * through local broadcasts. The static currentPlaylist is where results are handed over: a
 * successful load or expand replaces it, and EXPAND and SAVE read it, so one of those or
 * setCurrentPlaylist must run first. CANCEL is handled in onStartCommand on the main thread, which
 * is why the job fields are volatile.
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
 * An {@link IntentService} subclass for loading from storage or building a
 * {@link Playlist} in a background thread.
 */
public class Audio239644_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller. Until a load, an expand or setCurrentPlaylist supplies
     * a playlist it is null, and then EXPAND ends in ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus. broadcastError copies its name into every error
     * broadcast, so the status must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request. It is checked after a load and before an expand builds anything.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so onDestroy and a cancel act on whichever of these ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio239644_PlaylistManager() {
        super("Audio239644_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the recorded status is SAVING the loader is left alone so the save can complete.
        // Otherwise a loader that is still loading or saving is marked STOPPED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a CANCEL handled only in
        // onHandleIntent would wait behind the job it is meant to stop. It is acted on here on the
        // main thread, then still passed to super, which queues it, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                if (builder != null) builder.cancel();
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
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the maximum age defaults to 86400000 ms (24 hours). A value
                // of 0 or less turns off the staleness check in loadPlaylist.
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over any result: a playlist that did load is still
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    }
                    else {
                        // A null result without a cancel means stale, not found or a read error.
                        // The status set in loadPlaylist tells receivers which one, and none of
                        // these goes out as an error broadcast.
                        broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_NOT_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename)
                        );
                    }
                }
                else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // The template is read once into a local, so later reassignment of currentPlaylist
                // does not affect this expansion.
                Playlist template = currentPlaylist;
                String templateID = null;
                if (template != null) {
                    templateID = template.id;
                    // Each resource ID defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an ID that names no array, so callers must
                    // supply all four.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename still
                    // sets saveAfterExpanding, and savePlaylist then rejects it with an
                    // ERROR_SAVING broadcast.
                    saveAfterExpanding
                            = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    else if (template != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes its id, title and folder from the template, and
                            // description, language and author are copied below, so only the
                            // tracks come from the resources.
                            builder = new Playlist.PlaylistExpander(template.id, template.title);
                            builder.path = template.folder;
                            if (builder != null) {
                                String[] audioFilenames
                                        = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions
                                        = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(typesResID);
                                builder.description = template.description;
                                builder.language = template.language;
                                builder.author = template.author;
                                playlist = builder.addTracks(audioFilenames, titles, descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // After building, a cancel seen by the expander takes precedence over a built
                // playlist. A null template or a null build result ends in ERROR_EXPANDING.
                if (template != null && builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateID);
                }
                else if (template != null && playlist != null) {
                    // AudioService is told about the template, not the new playlist.
                    // broadcastExpanded then makes the new playlist current, and only after that
                    // is it saved, so SAVED follows EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(template);
                    broadcastExpanded(playlist, templateID);
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not the one that
                // was current when the intent was sent.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // not handled here
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) return null;
        try {
            // now is sampled before the read, so the time the read takes does not add to the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns without setting a status. onHandleIntent then sees
            // loader.isCancelled and reports CANCELLED_LOADING.
            if (loader.isCancelled()) return null;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Suppose maxAgeMillis is the 86400000 default and the timestamp is 90000000 ms before
            // now: age is 90000000, which exceeds the limit, so the status becomes STALE and null
            // is returned. A timestamp in the future gives a negative age and counts as stale too.
            // With maxAgeMillis 0 any timestamp passes.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // The Playlist object is built and handed to AudioService only when the saved data
                // is fresh. Broadcasting it is left to the caller.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader, so onDestroy and a cancel see this save while it runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the shared error path below. Every other outcome reaches
                // that path: a null playlist, a null or empty filename, or an IOException from
                // save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        if (playlist != null) {
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before the broadcast goes out, so receivers that call
            // getCurrentPlaylist get the playlist just announced. A null playlist sends nothing
            // and leaves currentPlaylist unchanged.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist, String templateID) {
        Intent intent = new Intent();
        if (playlist != null) {
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This broadcast carries only the new playlist's ID; the templateID argument is not
            // added to it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Either identifier may be null and is then left out. Loads pass the filename, and expands
     * pass the template ID.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The enum name is stored under "STATUS". commit writes synchronously on the calling thread,
     * so the value is stored before the next step, such as a broadcast, runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239644.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name is converted back with
     * valueOf, which throws IllegalArgumentException if it matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239644.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare only the last recorded status, so a job that ended with, for example,
     * ERROR_LOADING no longer counts as loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable saved
     * playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio239644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * These short names become the suffixes of the matching EXTRA keys below.
     */
    final static String FILES_RES_ID = "FILES_RES_ID";
    final static String TITLES_RES_ID = "TITLES_RES_ID";
    final static String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    final static String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

    /**
     * Shared prefix for the action and broadcast names that follow.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio239644.PlaylistManager.";
    }

    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so receivers must register with it within this
     * app's process to get them.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * The extras use a prefix that differs from getActionPrefix, so these keys are spelled out in
     * full instead of built from it.
     */
    private final static String EXTRA_FILENAME
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra." + FILES_RES_ID;
    private final static String EXTRA_TITLES_RES_ID
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra." + TITLES_RES_ID;
    private final static String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra." + DESCRIPTIONS_RES_ID;
    private final static String EXTRA_TRACK_TYPES_RES_ID
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Public, unlike the other extras, so callers can set the maximum age for a LOAD themselves.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS
            = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra." + MAX_AGE_MILLISECS;
}
