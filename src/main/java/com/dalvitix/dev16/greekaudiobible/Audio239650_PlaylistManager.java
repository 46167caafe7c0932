/*
 * Background service that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts. It also writes a status value to shared preferences so other
 * components can check progress without a reference to the service. Cancel requests are acted on
 * in onStartCommand, on the main thread, before the intent is queued; every other action is
 * dispatched in onHandleIntent. A loaded or expanded playlist is kept in a static field shared by
 * all instances, and expand and save read their input from it, so a load or setLoadedPlaylist must
 * come first. The loader, expander and cancelled fields are written by the cancel path and read by
 * the worker, which is why they are volatile.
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

public class Audio239650_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and never reset here, so for the rest of this
     * instance's life later loads report cancellation and expands take the cancelled path.
     */
    private volatile boolean cancelled;

    // playlist most recently loaded or expanded, shared across service instances
    private static Playlist loadedPlaylist;
    /**
     * Lets other code supply the playlist that a later expand or save will use instead of one from
     * a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audio239650_PlaylistManager() {
        super("Audio239650_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is stopped unless the status is SAVING, so a save
        // already in progress is left to finish; a live expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.STOPPED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel must act here rather than in onHandleIntent, because the worker thread may
            // still be inside a long load or expand and would only reach the cancel intent after
            // that work ends.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The base class queues the intent, including a cancel intent, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to one day: 24 × 60 × 60 × 1000 = 86400000 ms. createLoadIntent passes
                // 0 instead, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading because a cancel can arrive while
                    // loadPlaylist is running; a cancelled run reports an error even if a playlist
                    // was returned.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Storing the result makes it the input for later expand and save
                            // requests.
                            loadedPlaylist = result;
                            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // No playlist and no cancellation: the status left by loadPlaylist, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared static playlist; with none present it fails with
                // ERROR_EXPANDING and no filename or id.
                Playlist playlistToExpand = Audio239650_PlaylistManager.getLoadedPlaylist();
                if (playlistToExpand != null) {
                    String originalPlaylistId = playlistToExpand.id;
                    Playlist result = null;
                    // All four array ids default to 0, so callers must supply valid string-array
                    // resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savedPlaylistFilename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this check but savePlaylist rejects it and broadcasts
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(savedPlaylistFilename)
                            && intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander inherits id, title, folder, description and
                                // language from the loaded playlist, and the four resource arrays
                                // supply the tracks.
                                this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                expander.path = playlistToExpand.folder;
                                if (this.expander != null) {
                                    String[] fileLocations = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.description = playlistToExpand.description;
                                    this.expander.language = playlistToExpand.language;
                                    result = expander.addTracks(fileLocations, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander is checked here because a cancel during addTracks or build is
                    // signalled through expander.cancel() from the main thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expanding, not the
                        // result.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded result replaces the shared playlist before the
                            // broadcast is sent.
                            loadedPlaylist = result;
                            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast and sends its own saved or
                        // error broadcast.
                        if (savePlaylist) {
                            savePlaylist(result, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlistToSave = Audio239650_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - loader.timestamp;
                    // With the one-day default and a timestamp 25 hours old, age is 90000000 ms,
                    // which exceeds 86400000, so the status becomes STALE and null is returned. A
                    // negative age, meaning a timestamp in the future, is also treated as stale,
                    // and a maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader also exposes this save to the stop logic in onDestroy and
            // onStartCommand; onDestroy leaves it alone only while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // saved is true only when save returned without an IOException, and it stays false for
        // null or empty input.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so getStoredStatus sees the new value
        // as soon as this returns.
        SharedPreferences preferences = this.getSharedPreferences(SETTINGS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, MODE_PRIVATE);
        if (preferences != null && preferences.contains(SETTING_STATUS)) {
            // valueOf throws for any string that is not a constant name; the stored value is only
            // ever written from status.name() in setStatus.
            status = PlaylistStatus.valueOf(
                preferences.getString(
                    SETTING_STATUS,
                    PlaylistStatus.UNKNOWN.name()
                )
            );
        }
        return status;
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not an instance field, so they report the last
        // written status even when no service instance is running.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239650_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        // Zero makes loadPlaylist skip the staleness test, so a file of any age loads.
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // i.e. no limit
        return intent;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /*package*/ final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";  // load prepared playlist
    /*package*/ final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";  // create playlist from arrays of file locations, track titles, descriptions and track types
    /*package*/ final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";  // write current playlist to a file
    /*package*/ final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";  // cancel playlist load and/or expand

    /**
     * Name of the private preferences file that holds the status shared between the service and
     * its static query methods.
     */
    private final static String SETTINGS = "com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager";
    private final static String SETTING_STATUS = "STATUS";

    /**
     * The action constants above are built from this prefix during class initialisation, so the
     * prefix must stay a plain literal with no dependence on other static state.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.";
    }
}
