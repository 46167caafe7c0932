/*
 * Runs playlist loading, expansion and saving as background jobs, driven by intents that carry an
 * action and extras, and reports each outcome through local broadcasts. The service handles
 * intents one at a time on its worker thread. A cancel intent is caught earlier in onStartCommand,
 * which sets a flag and stops the active loader or expander. The latest loaded or expanded
 * playlist is kept in a static field that other code can read or replace. Each status change is
 * written to private shared preferences, so other components can read the state through the static
 * helpers without binding to the service.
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

public class Audio41019_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
     * receivers can match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private volatile boolean cancelled; // set when a cancel request arrives in onStartCommand

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while main-thread callbacks may read it. The
     * persisted copy in preferences is what the static helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of the
     * static accessors. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to stop in-flight work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    public Audio41019_PlaylistManager() {
        super("Audio41019_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is stopped on teardown, but while the status is SAVING the loader is left alone
        // so a save in progress can finish.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            }

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier job is still busy on the worker thread. The flag is never
        // cleared, so it stays set for the rest of this instance's life.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;

            if (builder != null)
                builder.cancel();

            this.stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. An explicit 0 turns
                // the age check off (see loadPlaylist).
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // one day by default

                // An empty or missing filename is rejected before any loader is created. The
                // status is set first because broadcastError reports the current status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                // Cancellation is checked before the result, so a playlist that arrives after a
                // cancel is dropped and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) { // loaded Playlists are fresh
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the reason the load returned nothing, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, as set inside loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The source playlist is read once into a local, so a concurrent
                // setCurrentPlaylist cannot swap it out partway through the expansion.
                final Playlist privatePlaylist = currentPlaylist;
                if (privatePlaylist != null) {
                    final String playlistId = privatePlaylist.id;
                    // Callers must supply all four string-array ids. A missing extra falls back to
                    // 0, and that value is then passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only if the flag is true and the filename is not "". A null
                    // filename still passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(save_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Resources resources = (cancelled) ? null : getResources();

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, privatePlaylist.id);
                        return;
                    }

                    if (privatePlaylist != null && resources != null) {
                        // The expander takes the source playlist's id, title and folder, so the
                        // expanded playlist keeps the same identity and the broadcasts can cite
                        // privatePlaylist.id.
                        builder = new Playlist.PlaylistExpander(privatePlaylist.id, privatePlaylist.title);
                        builder.path = privatePlaylist.folder;
                        if (builder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // carry the playback settings over to the expanded playlist
                            final Playlist.PlaylistExpander expander = builder;
                            expander.shuffleMode = privatePlaylist.shuffleMode;
                            expander.repeatMode = privatePlaylist.repeatMode;
                            // The four arrays are passed together, so their entries presumably
                            // line up by index, one track per position.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel that arrived while tracks were being added overrides any built
                    // result, and the expanded playlist is discarded.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the source playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(privatePlaylist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs synchronously on this worker thread, after the EXPANDED
                        // broadcast, so receivers see EXPANDED before any SAVED or save-error
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, save_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist privatePlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist is not checked here; savePlaylist treats it as a failure
                // and broadcasts ERROR_SAVING.
                savePlaylist(privatePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
     * it returns null with the reason left in status. A cancelled load that did not fail leaves
     * the status as LOADING, and the caller then reports it as cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent reading the file does not add to
                // the computed age.
                final long timeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    final long playlistAgeMillisecs = timeMillisecs - loader.timestamp;
                    // For example, with the default max of 86,400,000 ms and a timestamp 25 hours
                    // old, the age is 90,000,000 ms, which exceeds the max, so the status becomes
                    // STALE. A negative age, meaning a timestamp in the future, is also treated as
                    // stale. A max of 0 or less skips the check.
                    if (maxPlaylistAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0
                            || playlistAgeMillisecs > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported separately from other I/O errors so callers can tell
                // "no saved playlist" apart from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only a playlist with a non-empty filename reaches the save. Every other path, including
        // an IOException from save, falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save goes through a fresh loader wrapping the playlist. This replaces the loader
            // field, so a later cancel or onDestroy acts on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and its persisted copy in step. Callers set the status before
     * broadcasting, because every broadcast that includes the status reads the field.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        final SharedPreferences preferences =
                this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is already visible to
                // getStatus by the time the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Because the value lives in preferences, it
     * reflects the last status written, even from an earlier process.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component with a context and need no service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, which disables the staleness check, so a load started through this
     * helper accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for their
     * presence. The status included is whatever was set just before the call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other classes build or match the broadcast action names without access to the private
     * constants.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
