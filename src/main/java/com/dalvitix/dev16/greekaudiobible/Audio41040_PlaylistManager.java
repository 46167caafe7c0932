/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a playlist
 * file and keeps it in the static currentPlaylist only if it is fresh enough; EXPAND rebuilds that
 * playlist from four string-array resources; SAVE writes currentPlaylist to a file. Because EXPAND
 * and SAVE read currentPlaylist, a successful LOAD or a setCurrentPlaylist call must come first.
 * Each step records a PlaylistStatus in shared preferences so other components can query progress
 * through the static helpers. A CANCEL intent is handled at once on the main thread by stopping
 * the active loader and expander.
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

public class Audio41040_PlaylistManager extends IntentService {
    /**
     * Shared start of the action strings this class matches on, so callers can build or filter
     * them.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.";
    }

    /**
     * Static so it outlives the service instance, which is destroyed once its intent queue is
     * empty; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while broadcastError and onDestroy read it; it
     * is also mirrored into preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and stop whichever
     * loader or expander the worker thread created last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio41040_PlaylistManager() {
        super("Audio41040_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // stop the loader if it is busy, unless we are saving
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        }
        // also cancel the expander if expanding (or canceling)
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isCancelled())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel (notify loader and expander and then stop service)
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.action.CANCEL".equals(action)) {
                // Stays set for the rest of this service instance; LOAD checks it after loading
                // and EXPAND checks it before building.
                cancelled = true;
                // cancel the loader if loading
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                }
                // also cancel the expander if expanding
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // The default is one day in milliseconds; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAgeMs = intent.getLongExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation wins over the load result, so a playlist returned just before a
                    // cancel is dropped and reported as CANCELLED_LOADING instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
                        intentPlaylistNotLoaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    } else {
                        // playlist successfully loaded
                        if (playlist != null) {
                            final Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                            intentPlaylistLoaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as an
                    // error with no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.action.EXPAND".equals(action)) {
                // expand the current playlist using the track resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    playlistId = playlist.id;
                    // The four resource ids default to 0, so callers must supply all of them;
                    // getStringArray throws for an id that does not exist.
                    final int playlistFilesId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int playlistTitlesId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int playlistDescriptionsId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int playlistTrackTypesId = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off here; a null filename with the flag
                    // set still leads to savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    // Cancelling before the expander exists ends the job early with
                    // CANCELLED_EXPANDING and the old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so a CANCEL arriving during
                                // addTracks or build can reach this expander.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                playlistExpander.path = playlist.folder;
                                if (playlistExpander != null) {
                                    String[] fileNames = resources.getStringArray(playlistFilesId);
                                    String[] trackTitles = resources.getStringArray(playlistTitlesId);
                                    String[] trackDescriptions = resources.getStringArray(playlistDescriptionsId);
                                    String[] trackTypes = resources.getStringArray(playlistTrackTypesId);

                                    playlistExpander.title = playlist.title;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;

                                    // The four arrays are passed together; the new playlist takes
                                    // its title, author, description and folder from the current
                                    // one.
                                    newPlaylist = playlistExpander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // now see if we got cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Called before currentPlaylist is replaced, so it receives the
                            // playlist as it was before expansion.
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                intentPlaylistLoaded.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(intentPlaylistLoaded);
                            }

                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, so receivers first see
                                // EXPANDED and then either PLAYLIST_SAVED or an ERROR broadcast
                                // with status ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file loads and is young enough; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long startTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without a new status; onHandleIntent then sees
                // isCancelled and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long playlistTimestamp = playlistLoader.timestamp;
                    // Age is measured from when this load started, not when it finished, so slow
                    // reads do not make a file look older.
                    final long playlistAgeMillis = startTimestamp - playlistTimestamp;
                    // Example: with maxAgeMillis 86400000 and a file timestamp two days before
                    // startTimestamp, the age is 172800000, which exceeds the limit, so the result
                    // is STALE and null. A timestamp later than the start gives a negative age and
                    // is also stale; maxAgeMillis 0 or less accepts any age.
                    if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves through a new loader that wraps the playlist; any failure path ends with exactly one
     * ERROR broadcast carrying status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, final String filename)
    {
        boolean saved = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this save loader, and its SAVING status
            // keeps onDestroy from stopping it.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentPlaylistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String XPROCESS_NAME = "com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager";
    private static final String XPROCESS_STATUS_NAME = "STATUS";
    /**
     * Updates the field and the shared preference together; commit writes synchronously, so the
     * new value is readable as soon as this returns.
     */
    private void setStatus(PlaylistStatus value)
    {
        this.status = value;
        SharedPreferences preferences = getSharedPreferences(XPROCESS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(XPROCESS_STATUS_NAME, value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some status has been stored; stored values are always enum names
     * written by setStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(XPROCESS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(XPROCESS_STATUS_NAME)) {
                status = PlaylistStatus.valueOf(preferences.getString(XPROCESS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.action.LOAD", null, context, Audio41040_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra carries the current status field, so setStatus must be called before this
     * to report the right cause; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intentPlaylistError = new Intent();
        intentPlaylistError.setAction("com.dalvitix.dev16.greekaudiobible.Audio41040.PlaylistManager.broadcast.ERROR");
        intentPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistError.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentPlaylistError.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentPlaylistError.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentPlaylistError);
    }

}
