/*
 * Runs playlist jobs one at a time on the IntentService's background thread: loading a saved
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving a playlist to a file. Each request is an Intent whose action picks the job and whose
 * extras carry the filename, age limit or resource ids. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The static currentPlaylist is shared with
 * callers: a successful load or expansion replaces it, and expand and save read it. Each step
 * records its PlaylistStatus in a volatile field and in shared preferences, so other components
 * can poll progress through the static getStatus helpers, while a cancel request is caught on the
 * main thread in onStartCommand and sets flags the worker checks.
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

public class Audio41030_PlaylistManager extends IntentService {

        /**
         * Latest stage of the current job; volatile because onStartCommand and onDestroy read it
         * on the main thread while onHandleIntent writes it on the worker thread. Error broadcasts
         * copy its name, so it must be set before broadcasting.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set by a cancel request and never reset here, so for the rest of this service instance
         * later LOAD requests report CANCELLED_LOADING and EXPAND requests stop before building.
         */
        private volatile boolean cancelled = false;
        /**
         * Static, so it outlives each service instance and other classes reach it through
         * setPlaylist and getPlaylist.
         */
        private static Playlist currentPlaylist = null;   // set to the currently active playlist that audio is associated with
        private LocalBroadcastManager broadcaster;
        /**
         * Main-thread cancel paths stop it by setting its state to STOPPED rather than by calling
         * a method on it.
         */
        private volatile Playlist.PlaylistLoader playlistFile;      // set to the Playlist file while it is loading/saving
        /**
         * Stopped through cancel(); its isCancelled() is what onHandleIntent checks to report a
         * cancelled expansion.
         */
        private volatile Playlist.PlaylistExpander playlistBuilder; // set to the Playlist builder while it is expanding

        /**
         * The name passed to super names the IntentService worker thread.
         */
        public Audio41030_PlaylistManager() {
                super("Audio41030_PlaylistManager");
        }

        /**
         * Lets other components install the playlist that a later EXPAND or SAVE request will work
         * on.
         */
        static void setPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

        /**
         * Returns whichever playlist was last set here or by a successful load or expansion; null
         * until one of those happens.
         */
        static Playlist getPlaylist() {
                return currentPlaylist;
        }

        /**
         * Gets the app-local broadcaster before any intent is handled, since every broadcast
         * method uses it.
         */
        @Override
        public void onCreate() {
                super.onCreate();
                broadcaster = LocalBroadcastManager.getInstance(this);
        }

        /**
         * Stops any loader or expander that is still running or pending when the service is torn
         * down, including after stopSelf from a cancel. The loader is only stopped when status is
         * not SAVING, so a save in progress is not interrupted by teardown; the check uses the
         * status field, not the loader's own state.
         */
        @Override
        public void onDestroy() {
                if (status != PlaylistStatus.SAVING) {
                        if (playlistFile != null) {
                                if ((playlistFile.isRunning() || playlistFile.isPending())) {
                                        playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                                }
                        }
                }

                if (playlistBuilder != null) {
                        if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                                playlistBuilder.cancel();
                        }
                }

                super.onDestroy();
        }

        /**
         * Runs on the main thread for each startService call, before the intent is queued, so a
         * CANCEL takes effect while a long load or expansion is still running on the worker. The
         * intent is still passed to super and queued, where onHandleIntent ignores it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_CANCEL.equals(action)) {
                                // Set first so the worker sees it even if it has not yet created a
                                // loader or expander.
                                cancelled = true;
                                if (playlistFile != null) {
                                        playlistFile.state = Playlist.PlaylistLoader.LoadState.STOPPED;
                                }
                                if (playlistBuilder != null) {
                                        playlistBuilder.cancel();
                                }
                                stopSelf();
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Handles one queued intent at a time on the worker thread; the three actions share
         * status, the loader and expander fields and currentPlaylist. Each LOAD ends in exactly
         * one broadcast: loaded, not loaded, or error.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // Without the extra the age limit is one day (24 × 60 × 60 × 1000
                                // = 86,400,000 ms); createLoadIntent passes 0, which turns the age
                                // check off in loadPlaylist.
                                final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                                // A missing or empty name fails without touching any file; the
                                // error broadcast carries ERROR_LOADING and, when non-null, the
                                // empty name.
                                if (filename == null || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                } else {
                                        Playlist playlist = loadPlaylist(filename, maxAgeMilli);
                                        // Cancellation wins over the result: even a playlist that
                                        // loaded is dropped if the flag or either task reports
                                        // cancelled, and it is not made current.
                                        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        } else if (playlist != null) {
                                                // This broadcast also installs the loaded playlist
                                                // as currentPlaylist.
                                                sendPlaylistLoadedBroadcast(playlist, filename);
                                        } else {
                                                // Reached on a missing, stale or failed file; the
                                                // broadcast carries whichever status loadPlaylist
                                                // set, for example STALE for a file two days old
                                                // under the one-day default.
                                                sendPlaylistNotAvailableBroadcast(filename);
                                        }
                                }
                        } else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                Playlist playlist = null;
                                // Snapshot of the shared static, so a setPlaylist from another
                                // thread during the expansion does not switch the source.
                                final Playlist sourcePlaylist = currentPlaylist;
                                if (sourcePlaylist == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                        return;
                                }
                                String uniqueId = sourcePlaylist.id;
                                // Each resource id defaults to 0 when its extra is absent and is
                                // passed as is to getStringArray.
                                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // Saving needs the flag set and a filename that is not empty; a
                                // null filename still passes this test and is then rejected by
                                // savePlaylist with ERROR_SAVING.
                                final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                                // Checked before any resources are read, so a cancel that arrived
                                // earlier skips the expansion entirely.
                                if (cancelled) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, sourcePlaylist.id);
                                        return;
                                } else if (sourcePlaylist != null) {
                                        Resources resources = getResources();
                                        if (resources != null) {
                                                // The expander is stored in the field before its
                                                // long work starts so a main-thread cancel can reach
                                                // it; it takes the source's id, title and folder.
                                                playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                                playlistBuilder.path = sourcePlaylist.folder;
                                                if (playlistBuilder != null) {
                                                        final String[] files = resources.getStringArray(filesResId);
                                                        final String[] titles = resources.getStringArray(titlesResId);
                                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                        playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                                }
                                        }
                                }

                                // Cancellation is checked before success, so a playlist built
                                // after cancel() is discarded.
                                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, uniqueId);
                                } else if (playlist != null) {
                                        // AudioService is passed the source playlist; the
                                        // broadcast then makes the expanded playlist current, and
                                        // only after that is it saved, so a failed save does not
                                        // undo the expansion.
                                        setStatus(PlaylistStatus.EXPANDED);
                                        AudioService.onPlaylistExpanded(sourcePlaylist);
                                        sendPlaylistExpandedBroadcast(playlist);
                                        if (shouldSave) {
                                                savePlaylist(playlist, filename);
                                        }
                                } else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, uniqueId);
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                // Saves whatever playlist is current when the intent is handled,
                                // not when it was queued.
                                setStatus(PlaylistStatus.SAVING);
                                final Playlist playlist = currentPlaylist;
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                savePlaylist(playlist, filename);
                        } else if (ACTION_CANCEL.equals(action)) {
                                // handled in onStartCommand()
                        }

                }
        }

        /**
         * Reads the file through a new loader kept in playlistFile so cancels can reach it, then
         * accepts the result only if it is fresh enough. The clock is read before load(), so time
         * spent loading does not count toward the age. Returns null on cancel, failure, staleness
         * or a missing file, with status set to say which, except that a plain cancel leaves the
         * status at LOADING.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilli) {
                Playlist playlist = null;
                playlistFile = new Playlist.PlaylistLoader();
                if (playlistFile != null) {
                        try {
                                long now = System.currentTimeMillis();
                                playlistFile.load(this, filename);
                                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                                        playlist = null;
                                        if (playlistFile.hasFailed()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                } else {
                                        long age = now - playlistFile.timestamp;
                                        // A max age of zero or less turns the check off; otherwise
                                        // the timestamp must not be ahead of now and must be at
                                        // most maxAgeMilli old. Example: under the one-day
                                        // default, a file written 3,600,000 ms ago has age
                                        // 3,600,000 ≤ 86,400,000 and is FRESH, while one stamped
                                        // ahead of now gives a negative age and is STALE.
                                        if (maxAgeMilli <= 0 || (age >= 0 && age <= maxAgeMilli)) {
                                                playlist = playlistFile.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                // Only a fresh playlist is reported to AudioService,
                                                // and this happens before onHandleIntent checks for
                                                // cancellation.
                                                AudioService.onPlaylistLoaded(playlist);
                                        } else {
                                                setStatus(PlaylistStatus.STALE);
                                                playlist = null;
                                        }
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
         * Checks its inputs, then writes through a loader that wraps the playlist and is held in
         * playlistFile, where onDestroy leaves it alone while status is SAVING. Each call sends
         * exactly one broadcast: saved or error.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                if (playlist == null || filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                } else {
                        setStatus(PlaylistStatus.SAVING);
                        playlistFile = new Playlist.PlaylistLoader(playlist);
                        if (playlistFile != null) {
                                try {
                                        playlistFile.save(this, filename);
                                        setStatus(PlaylistStatus.SAVED);
                                        sendPlaylistSavedBroadcast(filename);
                                } catch (IOException e) {
                                        e.printStackTrace();
                                        setStatus(PlaylistStatus.ERROR_SAVING);
                                        broadcastError(filename, null);
                                }
                        }
                }
        }

        /**
         * Stores the status in the field and in shared preferences with commit(), which blocks
         * until written, so a getStatus call from another component right afterwards sees the new
         * value.
         */
        private void setStatus(PlaylistStatus status) {
                this.status = status;
                SharedPreferences settings = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
                if (settings != null) {
                        SharedPreferences.Editor editor = settings.edit();
                        if (editor != null) {
                                editor.putString(PREFERENCE_STATUS, status.name());
                                editor.commit();
                        }
                }
        }

        /**
         * Reads the value stored by setStatus and returns UNKNOWN when none is stored; the stored
         * text is the enum's name(), which valueOf turns back into the constant.
         */
        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
                if (settings != null && settings.contains(PREFERENCE_STATUS)) {
                        status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }

        static boolean isExpanding(ContextWrapper contextWrapper) {
                return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

        /**
         * True while a job that can replace currentPlaylist is under way.
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                final PlaylistStatus status = getStatus(contextWrapper);
                return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        /**
         * True while a job that can write a file is under way: SAVING, or EXPANDING, which may end
         * in a save.
         */
        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                final PlaylistStatus status = getStatus(contextWrapper);
                return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

        /**
         * Sets currentPlaylist before sending, so a receiver that calls getPlaylist() sees the
         * loaded playlist.
         */
        private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intent);
        }

        /**
         * Carries the status name so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
         */
        private void sendPlaylistNotAvailableBroadcast(String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
        }

        private void sendPlaylistSavedBroadcast(String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
        }

        /**
         * Like the loaded broadcast, makes the expanded playlist current before receivers hear of
         * it.
         */
        private void sendPlaylistExpandedBroadcast(Playlist playlist) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intent);
        }

        /**
         * Every error broadcast carries the status name; filename and playlist id are added only
         * when non-null, so receivers must treat either as optional.
         */
        private void broadcastError(String filename, String uniqueId) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        intent.putExtra(EXTRA_FILENAME, filename);
                }
                if (uniqueId != null) {
                        intent.putExtra(EXTRA_PLAYLIST_ID, uniqueId);
                }
                broadcaster.sendBroadcast(intent);
        }

        /**
         * Lets other classes build or match this service's action and broadcast strings.
         */
        public static String getActionPrefix() { return PLAYLIST_MANAGER_ACTION_PREFIX; }

        /**
         * Builds an explicit LOAD intent for this service; an age limit of 0 turns off the
         * freshness check, so any readable saved playlist is accepted.
         */
        static Intent createLoadIntent(Context context, String filename) {
                Intent intent = new Intent(ACTION_LOAD, null,
                        context, Audio41030_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

    /**
     * Preferences file that holds the status; getStatus and setStatus must use the same name and
     * key.
     */
    final static String PREFERENCES_ID = "com.dalvitix.dev16.greekaudiobible.Audio41030.PlaylistManager";
    final static String PREFERENCE_STATUS = "STATUS";

        /**
         * One day in milliseconds, the age limit used when a LOAD intent omits
         * EXTRA_MAX_AGE_MILLISECS.
         */
        final static long DEFAULT_MAX_AGE_MILLISEC = 86400000L;

        final static String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
        final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
        final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
        final static String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
        final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
        final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
        final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Common prefix for all action and broadcast strings, exposed through getActionPrefix.
         */
        private final static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.Audio41030.PlaylistManager.";

        /**
         * Actions this service accepts; CANCEL is acted on in onStartCommand, not in
         * onHandleIntent.
         */
        final static String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
        final static String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
        final static String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
        final static String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

        /**
         * Broadcast actions sent through the local broadcaster; ERROR covers failures and
         * cancellations of all three jobs.
         */
        final static String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        final static String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        final static String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        final static String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        final static String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

}
