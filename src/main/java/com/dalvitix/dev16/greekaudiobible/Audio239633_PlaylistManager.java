/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome by local broadcast. Each step's status is kept in a field and also written
 * to private SharedPreferences, so other components can read it through the static helpers. LOAD
 * reads a file through a PlaylistLoader, rejects it as stale if it is older than a maximum age,
 * and publishes it as the static current playlist. EXPAND builds a new playlist from the current
 * one plus four string-array resources and can save it afterwards. SAVE writes the current
 * playlist. CANCEL is handled in onStartCommand, so it can flag and stop the loader or expander
 * while the worker is still busy, and the worker checks those flags after each step.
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

public class Audio239633_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; volatile because onDestroy and onStartCommand read it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it is shared by every instance of the service and outlives the service while the
     * process lives; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander are kept in fields so the main-thread cancel paths can reach
     * whichever job is running; savePlaylist reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset here, so once it is true every later job on this instance
     * reports itself as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio239633_PlaylistManager() {
        super("Audio239633_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every action and broadcast name is built from this prefix; for example, the load action is
     * the prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the loader
        if (this.status != PlaylistStatus.SAVING) {
            // During a save the loader field holds the writer, so it is not stopped then; the
            // loader is stopped by setting its state field, while the expander has a cancel
            // method.
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }

        // stop the expander
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle the CANCEL action
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect even while an earlier job is still running; the intent still goes on to super
            // and reaches onHandleIntent, which ignores it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Requests that the service stop; onDestroy then repeats the stop steps on the
                // loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, which is 24 hours; createLoadIntent passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled load is reported
                // through the error broadcast as CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigns the static field, so every instance and caller of
                        // getCurrentPlaylist sees the new playlist.
                        this.currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // The playlist is null here, so the status is whatever loadPlaylist left, such
                    // as STALE, NOT_FOUND or ERROR_LOADING, and it is sent so receivers can tell
                    // why.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so a LOAD that replaces it later does not
                // affect this expansion.
                final Playlist playlist = this.currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String filename = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four ids defaults to 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so senders must
                    // supply all four.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameTemp = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A save is scheduled only when SAVE_AFTER_EXPANDING is true and the filename
                    // is not empty. A missing filename (null) still passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filenameTemp) && intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                        filename = filenameTemp;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given only the id and title; the folder path and the
                            // other metadata are copied from the source playlist so the expanded
                            // playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.path = playlist.folder;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                this.expander.language = playlist.language;
                                // build() returns the expanded playlist; a null result leads to
                                // ERROR_EXPANDING below.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build wins over any result, so no
                    // expanded playlist is published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, and this happens before the
                        // current playlist is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        // notify the sender that the playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING instead of EXPANDED.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = this.currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // do nothing because this is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null, with
     * the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
     * cancelled, which the caller then catches through isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so CANCEL and onDestroy can stop it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) { return null; }
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            final long currentTimestamp = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) { return null; }
            if (this.loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
            // check if the playlist is stale
            final long playlistAge = currentTimestamp - this.loader.timestamp;
            // A max age of 0 or less turns the check off. For example, with a max age of
            // 86,400,000 ms and a file timestamp 90,000,000 ms old, the age is too large and the
            // status becomes STALE. A negative age, from a timestamp in the future, is also stale.
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // The playlist is built from the loader only on the fresh path, so a stale file
                // yields null.
                playlist = this.loader.getPlaylist(this);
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
        // Only the success path returns early; null or empty arguments and an IOException all fall
        // through to ERROR_SAVING and the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field with this writer is what the SAVING check in onDestroy
            // guards.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) { return; }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // notify the sender that the playlist has been saved
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf needs the stored string to be an
     * exact constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is set to 0, so a playlist loaded through this intent is never rejected as
     * stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio239633_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The status sent is the current field, so callers set it first; the filename and id extras
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) { broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { broadcast.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        broadcastManager.sendBroadcast(broadcast);
    }
}
