/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a static playlist shared with the rest of the app, and reports each outcome
 * through local broadcasts. Every state change goes through setStatus, which also stores the
 * status in private shared preferences so getStatus and the is… helpers can read it from any
 * ContextWrapper. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from four string-array resources on top of the current one and may then save it,
 * and SAVE writes the current playlist. CANCEL is caught in onStartCommand before it is queued, so
 * it can stop the loader or expander the worker thread is using.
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

public class Audio239642_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager; ERROR carries the status name and,
     * when known, the file name or playlist id.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, without the Audio239642 segment, so
     * getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private preferences file holding the last status under PREF_STATUS, so getStatus can read it
     * without a service instance.
     */
    private static final String SHARED_PREFS_FILENAME = "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance; it is replaced after a successful
     * LOAD or EXPAND and read by SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset to false in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio239642_PlaylistManager() {
        super("Audio239642_PlaylistManager");
    }

    /** You should always call super.onCreate()! */
    @Override
    public void onCreate() {
        super.onCreate();
    	// Created here because onHandleIntent sends broadcasts and only runs after onCreate.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /** You should always call super.onDestroy()! */
    @Override
    public void onDestroy() {
        // cancel any uncompleted loading or expanding
        if (status != PlaylistStatus.SAVING) {
        	// While SAVING, the loader is writing the file and is left alone; otherwise a loading
        	// loader is stopped by forcing its state to STOPPED.
        	if (loader != null) {
        		if (loader.isLoading() || loader.isLoading()) {
        			loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
        		}
        	}
        }
    	// A running expander is cancelled whatever the status is.
    	if (expander != null) {
    		if (expander.isRunning() || expander.isRunning()) {
                expander.cancel();
    		}
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, while onHandleIntent would
            // only see CANCEL after the current request; it sets the flag and stops the loader and
            // expander currently referenced.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
            	if (expander != null)
            		expander.cancel();
            	stopSelf();
            }
        }
            
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent, where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the work so isLoadingOrExpanding reports it while the
            	// file is read.
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name skips the loader and reports ERROR_LOADING, with no file
                // name extra when the name is null.
                if (fileName != null && !"".equals(fileName)) {
                	final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                	// Any of three cancel signals discards the result: the service flag, a
                	// cancelled loader, or a cancelled expander left from an earlier request.
                	if (!cancelled
                			&& (loader == null || !loader.isCancelled())
                			&& (expander == null || !expander.isCancelled())) {
                		if (playlist != null) {
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on this path and before the
                                // broadcast, so receivers calling getPlaylist see the new one.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, fileName);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                		} else {
                			// The status extra carries what loadPlaylist left, such as STALE,
                			// NOT_FOUND or ERROR_LOADING.
                			final Intent localIntent = new Intent();
                			localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			localIntent.putExtra(EXTRA_STATUS, status.name());
                			localIntent.putExtra(EXTRA_FILENAME, fileName);
                			broadcaster.sendBroadcast(localIntent);
                		}
                	} else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                	} // end if (!cancelled)
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// expands the current playlist from the given resource arrays and,
            	// if requested, saves the expanded playlist afterwards
            	setStatus(PlaylistStatus.EXPANDING);
            	// This local shadows the static field of the same name, which is why the later
            	// assignment qualifies it with the class name.
            	final Playlist currentPlaylist = getPlaylist();
            	if (currentPlaylist != null) {
            	int filesResId, descriptionsResId, titlesResId, trackTypesResId;
            	final Playlist playlist;

            	final String currentPlaylistId = currentPlaylist.id;
                // All four ids must be supplied; a missing one defaults to 0, and getStringArray
                // throws Resources.NotFoundException for an unknown id.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns the save off here; a null name passes this check, but
                // savePlaylist rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// A CANCEL that arrived earlier skips expansion; playlist stays null and, with
            	// cancelled set, the later branch sends no ERROR_EXPANDING.
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
            		playlist = null;
            	} else {
            		if (currentPlaylist != null) {
            			final Resources resources = getResources();
                		if (resources != null) {
                    		// The expander starts from the current playlist's id and title and
                    		// takes its folder and base URL before the four parallel arrays are
                    		// added as tracks.
                    		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    		if (expander != null) {
                    			final String[] filenames = resources.getStringArray(filesResId);
                        		final String[] titles = resources.getStringArray(titlesResId);
                        		final String[] descriptions = resources.getStringArray(descriptionsResId);
                        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        		expander.path = currentPlaylist.folder;
                        		expander.baseUrl = currentPlaylist.baseUrl;
                    			playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    		} else {
                    			playlist = null;
                    		}
                		} else {
                			playlist = null;
                		}
            		} else {
            			playlist = null;
            		}
            	}
        		// A cancel that reached the expander during the build wins over any result and
        		// reports CANCELLED_EXPANDING.
        		if (!(expander != null && expander.isCancelled())) {
                    if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService is told before the static field is replaced, and it
                    	// receives the local playlist from before expansion.
                    	AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio239642_PlaylistManager.currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    	// The save runs synchronously inside this same request, after EXPANDED has
                    	// been broadcast.
                    	if (saveAfterExpanding) {
                        	// this will broadcast SAVED or ERROR_SAVING
                        	savePlaylist(playlist, fileName);
                    	}
                    } else if (!cancelled) {
                    	// Reached when no playlist was built and no cancel was seen.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
    	        } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
    	        }
            	} else {
            		// EXPAND needs a playlist already set by LOAD or setPlaylist; without one
            		// there is no playlist id for the error.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// this will broadcast SAVED or ERROR_SAVING
                setStatus(PlaylistStatus.SAVING);
            	// Saves the static playlist; a null playlist or a missing name ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and the file is fresh; every other outcome
     * returns null and is reported only through the status it sets. The loader is kept in the
     * field so CANCEL and onDestroy can stop it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// Time is taken before the load, so a slow read does not add to the elapsed age.
            	long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// Example: with the one-day default, a timestamp 2 hours old gives 7200000 ≤
                	// 86400000 and is fresh; one 25 hours old is stale, and a timestamp after the
                	// sampled time gives a negative value and is stale too.
                	long timeElapsed = currentTimeMillis - loader.timestamp;
                	if (// the file is fresh if no max age is given, or if it is
                		// not older than the max age (a negative age counts as stale)
                		maxAgeMillis <= 0
                		|| timeElapsed >= 0 && timeElapsed <=maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh load; onHandleIntent sets the
                        // static field later if it sees no cancel.
                        AudioService.onPlaylistLoaded(playlist);
                	} else {
                		setStatus(PlaylistStatus.STALE);
                	}
                } else if (loader.hasFailed()) {
                	// A cancelled loader that has not failed sets no status here, so LOADING stays
                	// until onHandleIntent records the cancel.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
            	// A missing file gives NOT_FOUND, apart from other I/O errors; this catch must
            	// stay before IOException because FileNotFoundException is its subclass.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts SAVED on success; bad
     * input or an IOException falls through to ERROR_SAVING and an error broadcast. Because the
     * status is SAVING, onDestroy leaves this loader running.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(localIntent);
                // This return keeps the success path from reaching the error report below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status used in broadcast extras and commits the name synchronously, so
     * the stored value is in place before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    	
    }

    /**
     * Reads the stored status, or UNKNOWN when none was ever stored; valueOf expects a name
     * written by setStatus and would throw for any other string.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREF_STATUS)) {
    			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return status;
    }

    /**
     * These checks read the stored status, so they reflect the last setStatus call even after the
     * instance is gone, since onDestroy does not reset it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent for this service to perform action LOAD for the given
     * file name, without a max age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(
        Context context,
        String fileName) {
        // A max age of 0 turns off the age check, so a file of any age loads as FRESH.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is always the current status; file name and id are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

	/**
	 * Shared prefix of every action and broadcast constant here, but not of the EXTRA keys or the
	 * preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.";
	}
}
