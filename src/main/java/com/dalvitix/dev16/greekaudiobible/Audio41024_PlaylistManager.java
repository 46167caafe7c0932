/*
 * Runs playlist requests one at a time on a background worker thread and reports each outcome to
 * receivers in the same app through local broadcasts. onHandleIntent picks the work from the
 * intent action. Load reads a stored playlist and checks its age. Expand builds a full playlist
 * from the current one plus four resource string arrays. Save writes the current playlist to a
 * named file. The result is kept in a static current playlist shared across the process, and every
 * status change is also written to shared preferences so other components can query it through
 * readStatus. A cancel request arrives through onStartCommand on the main thread, sets a flag and
 * stops the loader and expander in flight.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41024_PlaylistManager extends IntentService {

    /**
     * Shared across the process. It holds the last playlist that was loaded fresh or expanded, and
     * expand and save read it, so a load or setCurrentPlaylist must come first.
     */
    static private Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These fields are volatile because onStartCommand and onDestroy touch the loader and expander
     * on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last passed to setStatus. broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request. Once true it stays true for the life of this service instance,
     * so every later request handled by the same instance also sees it.
     */
    private volatile boolean cancelled;

    public Audio41024_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio41024_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts only reach receivers registered in this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is left running so the file is written in full. Otherwise an active
        // load is told to stop by setting its state to STOPPED, and a pending or running expansion
        // is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null) {
                if (fileHandler.isLoading() || fileHandler.isSaving())
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker. The cancel intent is still passed on to the queue, where
     * onHandleIntent treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileHandler != null)
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                if (expander != null)
                    expander.cancel();

                // stopSelf without a start id asks the service to stop even if other requests are
                // still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap with
     * each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The max age defaults to one day when the extra is absent. createLoadIntent
                // passes 0, which turns off the age check in loadPlaylist.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // A load counts as cancelled if the cancel flag was set or the loader or
                    // expander reports cancellation. In that case neither the loaded nor the
                    // not-loaded broadcast is sent, only an error with CANCELLED_LOADING.
                    if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename is treated as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist. With none set, it ends in ERROR_EXPANDING
                // and an error broadcast that carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist partial = currentPlaylist;
                Playlist full = null;
                String playlistId = null;
                boolean saved = false;
                int filesResId = 0;
                int titlesResId = 0;
                int desResId = 0;
                int typesResId = 0;
                String filename = null;
                if (partial != null) {
                    playlistId = partial.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    desResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion is honoured unless the filename is the empty string.
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    if (!"".equals(filename))
                        saved = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here, with
                    // CANCELLED_EXPANDING and the partial playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partial.id);
                        return;
                    }
                    else if (partial != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander takes the id, title and folder of the partial playlist.
                            // addTracks then gets four parallel arrays of URLs, titles,
                            // descriptions and track types, and build produces the full playlist.
                            expander = new Playlist.PlaylistExpander(partial.id, partial.title);
                            expander.path = partial.folder;
                            if (expander != null) {
                                final String[] allowedUrls = r.getStringArray(filesResId);
                                final String[] allowedTitles = r.getStringArray(titlesResId);
                                final String[] allowedDescriptions = r.getStringArray(desResId);
                                final String[] allowedTrackTypes = r.getStringArray(typesResId);
                                full = expander.addTracks(allowedUrls, allowedTitles, allowedDescriptions, allowedTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a full playlist built while a
                    // cancel arrived is dropped and currentPlaylist keeps the partial one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (full != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the partial playlist, before currentPlaylist
                        // is replaced by the full one.
                        AudioService.onPlaylistExpanded(partial);
                        if (full != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = full;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, full.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion first. A failed save sends its own separate error broadcast.
                        if (saved)
                            savePlaylist(full, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when the request is handled, not when it
                // was queued.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // The cancel work was already done in onStartCommand before this intent was
                // queued.
                ;//no op
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough.
     * Otherwise it returns null and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. A cancel without a failure leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The current time is taken before loading, so the time the load itself takes does
                // not count toward the file's age.
                final long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileHandler.isCancelled() || fileHandler.hasFailed())
                    return null;
                final long age = now - fileHandler.timestamp;
                // Age is measured from the timestamp stored with the file. With a max age of one
                // day (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE. A timestamp in
                // the future gives a negative age and is also STALE. A max age of 0 skips both
                // checks.
                if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = fileHandler.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh playlist, never a stale one.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader that replaces fileHandler, so a later cancel targets the save.
     * On success it broadcasts the filename and returns. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // The preferences name and mode 0 must match those in readStatus, or readers will not see
        // the status. commit writes synchronously on the calling thread.
        final SharedPreferences sp = getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41024.PlaylistManager", 0);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name is turned back into a
     * constant with valueOf, so it must match a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.dalvitix.dev16.greekaudiobible.Audio41024.PlaylistManager", 0);
        if (sp != null && sp.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent (Context context, String filename)
    {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audio41024_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the load accept a file of any age.
        load.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return load;
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static public String getActionPrefix () {
        return "com.dalvitix.dev16.greekaudiobible.Audio41024.PlaylistManager.";
    }
    /**
     * Static initialisers run in textual order, so this prefix is set before the action and
     * broadcast constants below are built from it.
     */
    static private final String ACTION_PREFIX = getActionPrefix();
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static public final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Broadcast actions add "broadcast." to the action prefix, so they never equal a request
     * action.
     */
    static public final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The key under which setStatus stores, and readStatus reads, the status name.
     */
    static private final String PREF_STATUS = "STATUS";
}
