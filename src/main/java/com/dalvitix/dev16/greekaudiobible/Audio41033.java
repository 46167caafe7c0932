/*
 * Runs the audio player screen for one playlist: it builds or loads the playlist, shows it in a
 * RecyclerView, and drives playback by sending intents to AudioService while mirroring that
 * service's state in the seek bar, time labels, track title and play/pause buttons. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers, so broadcasts reach this screen
 * only between those two calls. Expandable playlists are loaded, expanded and saved by
 * Audio41033_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the new
 * playlist into both the screen and the service. Long-press menus set a track as ringtone,
 * notification or alarm sound after WRITE_SETTINGS and storage permission steps, share text about
 * a track, manage cached downloads, or fetch track info through background tasks and show it in a
 * dialog.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player control buttons and also receives the
 * playlist adapter's row clicks and context menu requests, so row taps and control taps both end
 * in playTrack or in intents sent to AudioService.
 */
public class Audio41033 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isActivityEnabled asks it with
     * the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background pass that reconciles the cache service's per-file records with the files on disk
     * and, when AudioService is bound, with what the service is playing. It reads owner's playlist
     * and services without a null check on owner, so owner must be assigned before execute() is
     * called.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and recycler view the task reads on its worker
         * thread and redraws on the main thread.
         */
        Audio41033 owner;

        /**
         * Runs on the main thread after doInBackground returns, so touching the adapter here is
         * allowed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean built at the end of doInBackground; it is never null because
            // doInBackground always returns a new Boolean.
            Boolean modified = (Boolean) result;	// Result returned by doInBackground().
            // onStop cancels cacheTask, so a cancelled pass must not redraw an adapter that may
            // belong to a stopped screen.
            if (!isCancelled())
            {
                // Boolean "modified" is true if any items changed cache state and need to be redrawn.
                if (modified && owner.recyclerView != null )
                {
                    // The adapter is only attached in refreshPlaylistView, so it can still be null
                    // if the playlist was never shown.
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Two branches follow: with a bound AudioService the pass also fixes play and queue
         * states, without one it only checks files on disk against the cache records.
         */
        @Override
        // Return Boolean "modified" true if any items changed cache state and need to be redrawn.
        protected final Object doInBackground(Object[] contexts) {
            // Accumulates across all rows; a single changed row is enough to trigger one full
            // notifyDataSetChanged in onPostExecute.
            boolean modified = false;

            // Both the playlist and the cache service are needed; with either missing the pass
            // does nothing and returns false.
            if (owner.playlist != null && owner.audioCacheService != null ) {
                // Both settings are read once, before the loop, so every row in this pass is
                // judged against the same cache and auto-download settings.
                boolean cache_enabled = CacheSettings.isCacheEnabled();
                boolean autodownload_enabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // If there is an audio service we will synchronize with its status.
                    boolean is_same_playlist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays some other playlist, AudioItem.empty() stands in for
                    // its current item; the play-state step below also requires is_same_playlist,
                    // so no row of this playlist can be marked as playing in that case.
                    AudioItem audioService_item = is_same_playlist? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once; the isCancelled check at the top of each row lets a
                    // cancel from onStop end the pass between rows rather than after all of them.
                    int size = owner.playlist.size();
                    for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(rowIndex);
                        if (item != null) {
                            String file = item.uri;
                            // Marks the row that matches the service's current item; only this row
                            // may receive PLAYING, STREAMING or PAUSED below.
                            boolean is_current = item.isSameAs(audioService_item);

                            // Rows the cache service has no record for are skipped entirely, so
                            // only known files are reconciled.
                            if ( owner.audioCacheService.isReady(file)) {
                                // Audio cache service is running and has an item for the file.
                                CacheItem cache_item = owner.audioCacheService.getItem(file);
                                if (cache_item.downloaded) {
                                    // This item is in the cache.
                                    // Make sure the file still exists in case we turned off caching or deleted it from disk.
                                    boolean exists = false;
                                    // With caching turned off, exists stays false, so every item
                                    // marked downloaded is unmarked; for example three downloaded
                                    // rows with cache disabled yield three setDownloaded(file,
                                    // false) calls and modified becomes true.
                                    if (cache_enabled && owner.audioCacheService != null) {
                                        // A null or empty stored file name counts the same as a
                                        // missing file.
                                        if (cache_item.fileName != null && cache_item.fileName.length() > 0) {
                                            String path = owner.audioCacheService.getPath(cache_item.fileName);
                                            File file_ref = new File(path);
                                            exists = file_ref.exists();
                                        }
                                    }
                                    if (!exists)
                                    {
                                        // If the file no longer exists on disk, remove it from the cache.
                                        owner.audioCacheService.setDownloaded(file, false);
                                        modified = true;
                                    }
                                } else
                                if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // This item isn't in the cache, but the cache service is not synchronized with the disk.
                                    boolean exists = false;
                                    if (cache_enabled && owner.audioCacheService != null) {
                                        if (cache_item.fileName != null && cache_item.fileName.length() > 0) {
                                            String path = owner.audioCacheService.getPath(cache_item.fileName);
                                            File file_ref = new File(path);
                                            exists = file_ref.exists();
                                        }
                                    }

                                    if (exists)
                                        owner.audioCacheService.setDownloaded(file, true); // Make sure the service has the item in the correct state.
                                    else
                                        // If the file does not exist on disk, set the cache service to reflect that.
                                        owner.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    // Either outcome changes the service's record, so the row is
                                    // always redrawn here.
                                    modified = true;
                                }

                                // The state is read from the cache_item fetched before the
                                // corrections above.
                                CacheItem.CacheState cache_state = cache_item.state;
                                // A queued file only gets a download request when auto-download is
                                // on; with auto-download off a QUEUED row falls into the else
                                // branch, which only touches PLAYING or STREAMING rows and so
                                // leaves it unchanged.
                                if (autodownload_enabled && cache_state == CacheItem.CacheState.QUEUED) {
                                    // The file is enqueued to download, so make sure there is a download request in progress, if it should be allowed.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(item.uri);    // Make sure there is an active download request.
                                    }
                                }
                                else {
                                    // Check whether each file is still playing, from the cache's point of view.
                                    if ((cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING) && (!is_same_playlist || !is_current)) {
                                        // The file isn't playing but the cache says it is. Synchronize the cache with the audio service.
                                        owner.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Synchronize with the audio service and playlist.
                            if (is_same_playlist && is_current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // If there is no audio service, we will simply verify that the cache service is synchronized with the file system.
                    int size = owner.playlist.size();
                    for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(rowIndex);
                        if (item != null) {
                            String file = item.uri;
                            if ( owner.audioCacheService.isReady(file)) {
                                // Audio cache service is running and has an item for the file.
                                CacheItem cache_item = owner.audioCacheService.getItem(file);
                                if (cache_item.downloaded) {
                                    // This item is in the cache.
                                    // Make sure the file still exists in case we turned off caching or deleted it from disk.
                                    boolean exists = false;
                                    if (cache_enabled && owner.audioCacheService != null) {
                                        if (cache_item.fileName != null && cache_item.fileName.length() > 0) {
                                            String path = owner.audioCacheService.getPath(cache_item.fileName);
                                            File file_ref = new File(path);
                                            exists = file_ref.exists();
                                        }
                                    }
                                    if (!exists)
                                    {
                                        // If the file no longer exists on disk, remove it from the cache.
                                        owner.audioCacheService.setDownloaded(file, false);
                                        modified = true;
                                    }
                                } else
                                if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // This item isn't in the cache, but the cache service is not synchronized with the disk.
                                    boolean exists = false;
                                    if (cache_enabled && owner.audioCacheService != null) {
                                        if (cache_item.fileName != null && cache_item.fileName.length() > 0) {
                                            String path = owner.audioCacheService.getPath(cache_item.fileName);
                                            File file_ref = new File(path);
                                            exists = file_ref.exists();
                                        }
                                    }
                                    if (exists)
                                        owner.audioCacheService.setDownloaded(file, true);	// Make sure the service has the item in the correct state.
                                    else
                                        // If the file does not exist on disk, set the cache service to reflect that.
                                        owner.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
            }
            // Boxed because AsyncTask here is raw-typed and passes an Object to onPostExecute.
            return new Boolean(modified);
        }
    }

    /**
     * Receives AudioService's local broadcasts for playback state, seek position, now-playing text
     * and errors, and mirrors them in the player controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is using this activity's playlist, so
            // events from another playlist never change this screen.
            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for an unknown or null name.
                String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        {
                            // syncWithService reloads duration, position and title and restarts
                            // the once-a-second progress poll if the service is playing.
                            syncWithService();
                            updatePlayPauseButtons(true);
                            // Stop blinking title.
                            stopTitleBlink();
                        }
                    break;

                    case Paused:
                        {
                            // Pausing starts the blinker, which toggles the current-time label
                            // until stopTitleBlink is called.
                            updatePlayPauseButtons(false);
                            // Blink time.
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    break;

                    case Stopped:
                        {
                            // Set seek bar to start position.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            // Set current time to "0:00".
                            setCurrentTimeText("0:00");
                            // Set play/pause display to reflecting that we're stopped.
                            updatePlayPauseButtons(false);
                            // Stop blinking title.
                            stopTitleBlink();
                            // Don't change the playlist, just clear the current track title.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
                        }
                    break;

                    case Preparing:
                        {
                            // Get track name and display that while we wait.
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitleText(title);
                            }
                            // Preparing counts as playing for the buttons, so the pause button
                            // shows while the track loads.
                            updatePlayPauseButtons(true);
                            // Stop blinking title.
                            stopTitleBlink();
                            // Set seek bar to start position.
                            if (seekBar != null) seekBar.setProgress(0);
                            // Set current time to "0:00".
                            setCurrentTimeText("0:00");
                        }
                    break;

                    default:
                    break;
                }

                // Refresh item list to reflect any changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Synchronize seek bar with service.
                    int pos = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    // Set current time.
                    String pos_text = TimeFormat.format(pos);
                    setCurrentTimeText(pos_text);
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; otherwise, when the
                // service is stopped and a real title is shown, the title is blanked. For example,
                // text "Chapter 1" while stopped and the label showing "Chapter 2" results in an
                // empty label.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // If nothing is actually playing and Now Playing is set, then clear it.
                        description = "";
                    }
                }
                // Synchronize track title with service.
                setTrackTitleText(description);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title in place.
                if (error_message != null) setTrackTitleText(error_message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a load that found nothing starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If audio service doesn't exist or is playing another track list, we shouldn't hand it the playlist immediately.
                boolean auto_play = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Load playlist into layout.
                Playlist.RepeatMode saved_repeat = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle = getShuffleMode();
                Playlist loaded_playlist = Audio41033_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    // adoptServicePlaylist carries the service's current track into the new
                    // playlist before the list is redrawn.
                    adoptServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves right away; the EXPAND request in
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (auto_play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncWithService();
                    if (audioService != null) {
                        // After a load the blinker is restarted when the service is paused on this
                        // playlist, matching what onServiceConnected does.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the bundled
                // resources, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If audio service doesn't exist or is playing another track list, we shouldn't hand it the playlist immediately.
                boolean auto_play = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Load playlist into layout.
                Playlist.RepeatMode saved_repeat = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle = getShuffleMode();
                Playlist loaded_playlist = Audio41033_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    adoptServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (auto_play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager returned no playlist, so it never keeps
                // spinning after an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes the screen, by stopping the spinner
                    // started in expandPlaylist.
                    PlaylistStatus current_status = PlaylistStatus.valueOf(status);
                    switch (current_status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set in onCreate; every receiver is registered through it, so only broadcasts sent inside
     * this app's process arrive.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null because
     * the bind is asynchronous and may not have finished.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    // Menu handling for adapter.
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set in the cache connection callback; actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoTask cacheMonitor;
    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Volatile so a write made on another thread is seen by isNewTrackInfoUrl; it is saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastInvalidInfoUrl;  // Last URL that we could not find track info at.

    // Track info data.
    AudioItem pendingItem;    // Audio item we are currently getting track info for.
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
     */
    TrackInfoTask infoTask; // Task fetching track info for pendingItem.
    private View trackInfoView;
    /**
     * Track info results live in fields so onPrepareDialog can fill the dialog later and
     * onSaveInstanceState can carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // Layout variables.
    private int controlsBackgroundColor; // Color for player controls area.
    /**
     * Defaults used until applyThemeColors replaces them; primaryColor tints main controls and
     * text, secondaryColor tints shuffle and repeat when they are off.
     */
    private int primaryColor = 0xDFFFFFFF; // Text color.
    private int secondaryColor = 0xDFFFFFFF; // Indicator buttons color.
    /**
     * May be replaced by the service's own playlist object in onServiceConnected, so both can end
     * up sharing one instance.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Mirrors the title label's text, including the no-track string, and is restored in onCreate
     * so the title survives recreation.
     */
    private String statusText;  // Saved status text (usually title of current track.)
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;    // True if we tried to start the refresh menu animation without a menu reference, so it will start as soon as we have one.
    private boolean needRefreshAction; // True if this playlist supports refreshing the playlist from Audio41033_PlaylistManager.

    /**
     * serviceStarting is set as soon as a bind is requested, so onStop also unbinds a bind that
     * has not connected yet.
     */
    private boolean serviceBound = false, serviceStarting = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the current-time label; starting with titleBlinkOn false, the first tick
     * hides it, the next shows it, and so on until stopTitleBlink forces it visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
                                                          @Override public void run() {
                                                              if (currentTimeView != null) {
                                                                  if (titleBlinkOn)
                                                                      currentTimeView.setVisibility(View.VISIBLE);
                                                                  else
                                                                      currentTimeView.setVisibility(View.INVISIBLE);
                                                                  titleBlinkOn = !titleBlinkOn;
                                                              }
                                                          }
                                                      }
    );
    /**
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop; it also stops if the service or seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
                                                           @Override public void run() {
                                                               if (audioService == null) return;
                                                               if (seekBar == null)
                                                                   return;
                                                               // Synchronize seek bar with service.
                                                               int pos = audioService.getPosition();
                                                               // A position of -1 is passed to the bar as is while
                                                               // the label shows 0:00.
                                                               if (pos != -1) {
                                                                   seekBar.setProgress(pos);
                                                                   String pos_text = TimeFormat.format(pos);
                                                                   setCurrentTimeText(pos_text);
                                                               } else {
                                                                   seekBar.setProgress(pos);
                                                                   setCurrentTimeText("0:00");
                                                               }
                                                               // Reschedule a timed event.
                                                               if (audioService.isPlaying())
                                                                   seekBar.postDelayed(progressUpdater, 1000L);
                                                           }
                                                       };
    /**
     * Finishes the bind started in onStart or playTrack: stores the service, syncs the controls,
     * reconciles the playlist and runs any requested auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName comp_name, IBinder binder) {
            // The service is reached through a reference held by ServiceBinder; the result is
            // null-checked below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls reflect whatever playlist
            // the service held at connect time.
            syncWithService();	// Initialize play button, seek bar, and handler.
            if( audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink time.
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }

            // If the service already holds this same playlist, our object is dropped in favor of
            // the service's; if the service holds nothing or an empty playlist, ours is given to
            // it. A different non-empty playlist in the service is left alone.
            if( playlist != null) {
                if( audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If we have a playlist and the service doesn't, tell the service to use ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// If playlists referenced from same file, use the service's playlist object.
                        if( playlist.isSamePlaylist(servicePlaylist)) {
                            // Sharing the service's object means later changes to current index or
                            // modes are seen on both sides.
                            playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							// Also fix our recycler view adapter so it knows we've replaced the playlist, if the adapter is already set up.
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if( playlistAdapter != null)    playlistAdapter.setPlaylist( servicePlaylist);
                        }
                    }
                    else {
                        // There is no existing playlist in the service, so copy in ours.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                	// Handle auto play as requested in intent.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
						playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Make sure we're displaying the current shuffle and repeat modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName comp_name) {
            // Only the flag is cleared; audioService itself stays set until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache service connection is bound and unbound together with the audio service
     * connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName comp_name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects one cache data file first and then merges the data file named for this
                // activity into it; the order matters because loadAndMerge works on the selected
                // file.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41033_cache.dat");
            }
        }

        @Override public void onServiceDisconnected(ComponentName comp_name) {
            cacheServiceBound = false;
            // Dropping cacheMonitor on disconnect leaves no task tied to the lost service.
            cacheMonitor = null;
        }
    };

    int currentTrackIndex = -1;

    // Request codes for pending ringtone/notification/alarm requests.
    private static final int REQUEST_CHOOSE_RINGTONE = 1;
    private static final int REQUEST_CHOOSE_NOTIFICATION = 2;
    private static final int REQUEST_CHOOSE_ALARM = 3;

    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Sound types passed to SetRingtoneService.
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Holds the requested action and row across permission dialogs and the settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Playlist auto-play options.
	private boolean autoPlayPending;	// True if we will auto play the first track of a newly loaded playlist.
    /**
     * Read from the launch intent's AutoPlayTrack extra on a fresh start only; -1 means no
     * requested track.
     */
    private int autoPlayTrackIndex = -1;
	/**
	 * Set true when a configuration change retains this instance and reset in onPause.
	 */
	private boolean retainedInstance;	// Set to true in onRetainCustomNonConfigurationInstance().
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
    private int lastRotation = -1;

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final boolean isActivityEnabled() {
        // The decision is delegated to the shared static helper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    /** Provide activity's title string. */
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio41033_activity_title); }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before any button lookup, because the buttons
     * live in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41033_activity_title);

        ViewStub music_controls_stub = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls_stub != null) {
	        // Inflate music controls.
	        music_controls_stub.setLayoutResource(R.layout.music_controls);
	        // NO_ID lets the inflated layout keep its own root id instead of taking a new one from
	        // the stub.
	        music_controls_stub.setInflatedId(ViewStub.NO_ID);
	        View music_controls = music_controls_stub.inflate();
	        // Display nothing, if stub inflate failed.
	        if (music_controls == null) music_controls_stub.setVisibility(View.GONE);
        }

        // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility on
        // every state change.
        if( playButton == null)     playButton = (ImageButton) findViewById(R.id.play);
        if( playButton != null)     playButton.setOnClickListener(this);

        if( pauseButton == null)    pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null)    pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if( prevButton != null)     prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if( nextButton != null)     nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null)  shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeatButton != null)   repeatButton.setOnClickListener(this  );

        // Used without a null check; the layout must contain this RecyclerView or onCreate fails
        // here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore some of our state.
        boolean tracking_info = false;  // True if we were showing or getting track info before the restart.
        // Restores only what onSaveInstanceState wrote; the keys on both sides must match exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            tracking_info = showingTrackInfo;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running, which counts as tracking
            // info even if the dialog was not yet shown.
            if (pendingItem != null) tracking_info = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null) setTrackTitleText( statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent.
        Intent data = getIntent();
        // The intent is only read on a fresh start, so recreating the activity after rotation does
        // not replay the requested auto play.
        if (data != null && savedInstanceState == null) {
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load playlist.
        if (!Audio41033_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio41033_track_types,R.array.Audio41033_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed to the manager for a saved
                // playlist.
                long duration = 86400000L;
                if (showingTrackInfo || tracking_info) {
                    // If we are showing or getting track info now, load right away so the dialog keeps its data.
                    duration = 0;
                }
                loadPlaylist(duration);
            } else {
                // Create and fill in playlist using baked-in media lists.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio41033/playlist_351623_214224_41033";
                playlistExpander = playlistExpander.addTracks(this,R.array.Audio41033_track_files,R.array.Audio41033_track_titles,R.array.Audio41033_track_descriptions,R.array.Audio41033_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The class name is the playlist id, the same id expandPlaylist uses, so playlists
                // built either way compare as the same playlist.
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();

                // Update recycler view playlist.
                refreshPlaylistView();
            }
        } else {
            // PlaylistManager is already taking care of loading playlist.
            if (savedInstanceState == null) playlistExpandable = needRefreshAction = Playlist.isExpandable(this,R.array.Audio41033_track_types,R.array.Audio41033_track_files);
            // Show spinning refresh spinner.
            if (Audio41033_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember rotation so we can detect changes.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored here and not read again in this class.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set initial theme colors to default.
        applyThemeColors(-1);
    }

	// Sets the colors used in the activity's theme.
	private void applyThemeColors(int theme_color) {
		if (theme_color == -1) {
			// No theme color specified. See if there is a default in our activity theme.
			int theme_id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
			}
		} else {
			primaryColor = theme_color;
		}

		// The secondary color starts as the primary and is only replaced when a toolbar theme
		// exists to derive it from.
		secondaryColor = primaryColor;
		int theme_id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme_id), primaryColor);
		}

		// Apply colors to UI views that use them.
		ImageView imageView;

		// Control button colors.
		imageView = (ImageView)findViewById(R.id.play);
		// SRC_IN replaces the icon's own color with the filter color while keeping its shape.
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Text color.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);

		// Prev, Next button colors.
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Lesser-accent button colors.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		// Text color.
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);

	}

	/** Sets the colors used in the activity's theme. */
    @Override
    protected final void applyColors(int background_color, int theme_color)
    {
        // Set background color to non-default if one has been specified.
        if (background_color != -1) {
            controlsBackgroundColor = background_color;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) music_controls.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(theme_color);
    }

    /* Helper method to get event name. */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected void onStart() {
        super.onStart();

        // Get preferred streaming option.
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard, so they are always requested together.
        if( !serviceBound && !serviceStarting) {
            // Bind to Audio Service.
            serviceStarting = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            // The player type extra is fixed at 0 here and in the play intents sent later.
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields, so every start registers exactly one fresh receiver.
        if( audioServiceReceiver == null) {
            // Register BroadcastReceiver to receive messages.
            IntentFilter audioIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if( ringtoneReceiver == null) {
            // Register BroadcastReceiver to receive messages.
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if( playlistManagerReceiver == null) {
            // Register BroadcastReceiver to receive messages.
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Sync activity with the service.
        syncWithService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41033_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist if it is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    // Reload the ads.
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a save is not started on
        // top of one in progress.
        if (playlistExpandable && !Audio41033_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if( cacheTask != null) {
            cacheTask.cancel( true);
            cacheTask = null;
        }

        // Unbind from Audio Service, also when the bind is still pending.
        if( serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister BroadcastReceiver.
        if( audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtoneReceiver.
        if( ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister PlaylistManagerReceiver.
        if( playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view variables retained from onStart().
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stop track info task, if running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
		// Later null checks then treat the service as gone.
		audioService = null;
        stopTitleBlink();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is carried through a configuration change; onPause clears the
		// mark.
		retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastInvalidInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position can only be read from the live dialog view, so it is taken only
        // while the track info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the track info dialog's scroll position.
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks here, with this activity's path, modes and
     * id, then asks it to expand the track resources and save the result. The finished playlist
     * arrives through PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expand_intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41033_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio41033/playlist_351623_214224_41033";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio41033_PlaylistManager.setCurrentPlaylist( playlistExpander.build());

        expand_intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41033_track_files);
        expand_intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41033_track_titles);
        expand_intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41033_track_descriptions);
        expand_intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41033_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so an expansion's saved
        // result is what later loads read.
        expand_intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41033_playlist.json");
        expand_intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_intent);

        // Show spinning refresh spinner.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position and runs any one-time auto play. It returns early without a recycler
     * view.
     */
    private void refreshPlaylistView()
    {
		if( recyclerView == null )          return;

        PlaylistAdapter playlistAdapter;
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41033);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( playlistAdapter != null)    playlistAdapter.setPlaylist( playlist);
        }

        // Restore scroll position.
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null)
        {
            // The index saved by savePlaybackState; 0 when nothing was saved.
            final int list_index = savedState.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(list_index);
        }

		// Check for one-time behaviors related to this playlist, like autoplay.
		if (playlist != null) {
			if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());   // True if the service is using this playlist.
                    // Auto play only starts when the service is stopped, or paused on a different
                    // playlist, so it never interrupts playback. For example, paused on this same
                    // playlist, the requested track is not played but the request is still
                    // cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Cleared whether or not the track was played, so the request is used once.
                    autoPlayTrackIndex = -1;
                }
                else if( autoPlayPending) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());   // True if the service is using this playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    // Nothing was requested, so the method ends without touching autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected in it.
    private void adoptServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compares with the field playlist, which callers have already set to newPlaylist;
                // when the service holds that same object no index correction is needed.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. For example, index 3 but a different current item leads to a
                    // search of the new playlist, and a miss leaves index -1, which is not set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state so rows and saved state
                // agree with the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
	public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0 ) return;

        playTrack(position);

        // Log this event.
        getEventName();
        getString(R.string.Audio41033_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41033");
    }

    /**
     * Selects the track in the playlist, then asks the service to play it. Without a service only
     * the selection changes; without an adapter or item nothing is sent.
     */
    private void playTrack( int trackIndex) {
        if( playlist != null) {
            // Set current index.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get audio item.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;
        if( item == null)
            return;

        // Send message to audio service, asking it to play the track.
        if( audioService != null) {
            // The service gets this activity's playlist before the play intent, so TRACK_INDEX
            // refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next title update to look the title view up again.
            trackTitleView = null;

            // Bind to Audio Service.
            if( !serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncWithService();
            }
        }
    }

    /**
     * A fixed preferences file name rather than this activity's own getPreferences file, which
     * holds the REPEAT_MODE and PLAYLIST_MODE entries.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the stored preference, in that
     * order, then shows the message if one is given.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message) {
        // Send mode to audio service.
        if (audioService != null) audioService.setRepeatMode(mode);
        // Send mode to current playlist.
        if (playlist != null) playlist.repeatMode = mode;

        // Update icon to match the mode.
        updateRepeatIcon(mode);

        // Save mode to persistent storage.
        SharedPreferences settings = getModePreferences();
        if( settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if( preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode sees the new value at once.
                preferencesEditor.commit();
            }
        }

        // Display toast message, if message is non-null.
        if( message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each when SHUFFLE is
     * chosen, then updates the icon, stores the mode and shows any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Send mode to current playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // Send mode to service playlist.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it is not the same playlist as ours, so
            // a shared playlist is shuffled once; with playlist null the service's playlist is
            // always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.isSamePlaylist(playlist) : true))
                audioServicePlaylist.shuffle();
        }

        // Update icon to match the mode.
        updateShuffleIcon(mode);

        // Save mode to persistent storage.
        SharedPreferences settings = getModePreferences();
        if( settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if( preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        // Display toast message, if message is non-null.
        if( message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference wins, defaulting to OFF when absent; valueOf never returns null, so
     * the fallback chain below only runs when no preferences object is available. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getModePreferences();
        if( settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if( mode == null) {
            if( playlist != null) {
                mode = playlist.repeatMode;
            }
            else if( audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; the fallbacks only run when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getModePreferences();
        if( settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if( mode == null) {
            if( playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if( audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current track, in
	 * this activity's preferences; refreshPlaylistView reads listIndex back.
	 */
	private void savePlaybackState()
    {
        if (layoutManager == null) return;

        // Save scroll position to preferences so that we can scroll back to the right place when the app is restarted.
        int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example in an empty list, so 0 is stored instead.
        if (list_index == -1) list_index = 0;
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if( savedState != null)
        {
            SharedPreferences.Editor editor = savedState.edit();
            if( editor != null)
            {
                editor.putInt("listIndex", list_index);

                // Save current play state and track.
                if (playlist != null) {
                    // playlist.playbackState must be non-null here, since its name is stored.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates the rest of the menu setup to the superclass helper with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check whether the proper item is set to checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int selectedID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selectedID);
                if (item != null) item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedID = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        selectedID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(selectedID);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null ) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // Prefers the service's current track: its now-playing text unless it is the no-track
            // string, plus the uri for remote items. For example title T with remote uri U gives
            // the listening_to text for T, a space, then U.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Share track that is playing in the service. Use the text from that.
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isRemote()) {
                        if( description.length() > 0)   description += " ";
                        description += currentItem.uri;
                    }
                }
                else {
                    // The service isn't playing anything right now. Use the current track, if it's on a playlist.
                    if( playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeItem(currentItem);
                    }
                }

                // Reached only when neither branch produced any text.
                if (description.length() == 0) {
                    // No further context, so just indicate what track we selected.
                    description = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }

                // Do a share.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                // Log this event.
                getEventName();
                getString(R.string.Audio41033_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41033");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        // Unhandled items, including both shuffle choices, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service is using the same
     * playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist());  // True if audio service is using the currently loaded playlist.
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhone()) menu.add(1,position,0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled) menu.add(2,position,0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled) menu.add(3,position,0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled) menu.add(4,position,0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (itemId != -1)
        {
            boolean handled = false;

            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // WRITE_SETTINGS is needed first; without it the user is sent to the
                        // system settings screen and the choice resumes in onActivityResult.
                        if( canWriteSettings())
						    setRingtoneOrAlarm( REQUEST_CHOOSE_RINGTONE, itemId);
						else
							requestWriteSettingsPermission( REQUEST_CHOOSE_RINGTONE, itemId);
					}
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled)
					{
						if( canWriteSettings())
							setRingtoneOrAlarm( REQUEST_CHOOSE_NOTIFICATION, itemId);
						else
							requestWriteSettingsPermission( REQUEST_CHOOSE_NOTIFICATION, itemId);
					}
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled)
					{
						if( canWriteSettings())
							setRingtoneOrAlarm( REQUEST_CHOOSE_ALARM, itemId);
						else
							requestWriteSettingsPermission( REQUEST_CHOOSE_ALARM, itemId);
					}
                    handled = true;
                    break;

                case 4:
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String description = describeItem(audioItem);

								// Reached only when describeItem returned empty text.
								if (description.length() == 0) {
									// No further context, so just indicate what track we selected.
									description = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
								}

								// Share description we just made.
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_TEXT, description);
								intent.setType("text/plain");
							}
							else {
								Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Do a share.
						if (intent != null)	startActivity(intent);
					}
                    handled = true;
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
                            // for pendingItem.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    // download and play
                    if (playlist != null)
                    {
						AudioItem audioItem = playlist.getItem(itemId);
                        if( audioItem != null) {
							if( audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A new request code for each request so the PendingIntents don't share the same Intent.
                                final int requestCode = IdGenerator.next();
                                // The play intent carries the track index, playlist id, manager
                                // prefix and title so the service can start this track once the
                                // download completes.
                                Playlist playlistCopy = playlist;
                                String itemTitle = audioItem.title;
                                Intent mediaIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                mediaIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemId);
                                mediaIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                                if (playlistCopy != null)	mediaIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlistCopy.id);
                            	mediaIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41033_PlaylistManager.getActionPrefix());
                            	if (itemTitle != null && !itemTitle.isEmpty()) mediaIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", itemTitle);

                            	// Load intent to use when the AudioService needs to load the playlist.
                            	Intent loadIntent = Audio41033_PlaylistManager.createLoadIntent(this, "Audio41033_playlist.json");
                            	// A pending load intent with its own fresh request code lets the
                            	// service reload the playlist file if it no longer holds the
                            	// playlist.
                            	mediaIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent,0 ));
								PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, mediaIntent, 0);
                                // When the callback intent cannot be made, nothing is downloaded
                                // and an error is shown.
                                if (callbackIntent != null) {
                                    // Have the audio cache service post a download request, passing in the callback intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, callbackIntent);
                                    }
                                    else {
										// Without a bound cache service the download is requested
										// by intent, with auto play on and the same callback
										// intent.
										Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", callbackIntent);

                                        startService(cacheIntent);
                                    }

                                    // Log this event.
                                    getEventName();
                                    getString(R.string.Audio41033_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio41033");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if( audioItem != null) {
                            // Only remote files that are not live streams can be downloaded.
                            if( audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri);
                                }
                                else {
									Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);

									startService(cacheIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if( audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // goto
                    {
                        playTrack(itemId);

                        // Log this event.
                        getEventName();
                        getString(R.string.Audio41033_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41033");

                        handled = true;
                    }
                    break;

                case 15:
                    // play
                    {
                        playTrack(itemId);

                        // Log this event.
                        getEventName();
                        getString(R.string.Audio41033_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41033");

                        handled = true;
                    }
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service is on this playlist and the row
                        // is a valid index.
                        boolean onPlaylist = playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isValidIndex( itemId);   // True if the service has this playlist and the track can be played.
                        if (onPlaylist)
                        {
                            audioService.startPosition = 0;
							audioService.setAutoPlay( false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean onPlaylist = playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isValidIndex( itemId);   // True if the service has this playlist and the track can be played.
                        if (onPlaylist)
                        {
                            audioService.startPosition = 0;
							audioService.setAutoPlay( false);
                            // Post onStop command.
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    // reset
                    if (audioService != null && playlist != null)
                    {
                        // The saved progress of the row is reset to 0 in both cases; the current
                        // playback is also sought to 0 only when the service is on this playlist.
                        boolean update_resume_storage = false;
                        boolean onPlaylist = playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isValidIndex( itemId);   // True if the service has this playlist and the track can be played.
                        if( onPlaylist) {
                            audioService.startPosition = 0;
							audioService.setAutoPlay( false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            update_resume_storage = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            update_resume_storage = true;
                        }
                        // Rows are redrawn so the reset progress shows.
                        if( update_resume_storage) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if( playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    // delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if( audioCacheService != null) {
                                // Deletion goes through the bound cache service, or by intent when
                                // it is not bound.
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
								Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);

								startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }

            if( handled)
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then checks storage permission: if granted, the sound is set now and
     * the request cleared; otherwise permission is requested, after an explanation dialog when the
     * platform advises one, and the result arrives in onRequestPermissionsResult.
     */
    private void setRingtoneOrAlarm( int requestId, int position) {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.pendingRequestType = requestId;
		this.pendingTrackIndex = position;
		if( permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio41033.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType
								);
								break;

							// Declining clears the pending request so a later permission result
							// does nothing.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId
				);
			}
		}
		else {
			// Permission is available.
			switch (requestId) {
				case REQUEST_CHOOSE_RINGTONE:
					setRingtone(position, TYPE_RINGTONE);
					break;

				case REQUEST_CHOOSE_NOTIFICATION:
					setRingtone(position, TYPE_NOTIFICATION);
					break;

				case REQUEST_CHOOSE_ALARM:
					setRingtone(position, TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Display a dialog with a message, asking the user to grant a permission.
	 * @param message Message to the user about why the permission is needed.
	 * @param okClickListener Listener handling the user's answer.
	 * @param onCancelListener Listener handling cancellation of the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestId, String permissions[], int[] grantResults) {
		switch (requestId) {
			case REQUEST_CHOOSE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CHOOSE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CHOOSE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestId, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request and explains why WRITE_SETTINGS is needed; the positive button opens the
	 * system screen, and the answer is checked in onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestId, int position) {
		this.pendingRequestType = requestId;
		this.pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the setting for this app directly.
						intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}
		, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Returns true if we do not need WRITE_SETTINGS permission or if we have it.
	private boolean canWriteSettings() {
		// Before API 23 the permission needs no runtime grant, so true is returned.
		boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWriteSettings;
	}

    /**
     * Clears the fetch state at once, then does all dialog work through the main-thread handler,
     * so it can be called from a background task's thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo si)
    {
        infoTask = null;
        pendingItem = null;

        if( handler != null) {
            final AudioItem trackItem = item;
            final ShoutcastInfo shoutcastInfo = si;
			handler.post( new Runnable() {
                @Override
                public void run() {
                    // Dismisses the getting-info progress dialog before the result dialog is
                    // shown.
                    removeDialog(3);

                    // If we're streaming and we have Shoutcast data, include it.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // Add the stream's name to the title if we have one.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // The song title goes under the track title after a blank line, for
                            // example the track title, two line separators, then the song title.
                            trackInfoTitle = trackItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Set up server status string.
                        StringBuilder tempBuilder = new StringBuilder();
                        // Server status; online or offline.
                        tempBuilder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        tempBuilder.append(newline);
                        // Listeners; current, unique, peak, maximum.
                        tempBuilder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        tempBuilder.append(newline);
                        tempBuilder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        tempBuilder.append(newline);
                        tempBuilder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        tempBuilder.append(newline);
                        // Bitrate.
                        tempBuilder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));

                        // Save it so onPrepareDialog() can use it to fill the track info dialog.
                        trackInfoShoutcast = tempBuilder.toString();
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from these fields in onPrepareDialog, so they must be set
                    // before this call.
                    showDialog(2);

                    // Analytics.
                    if( isNewTrackInfoUrl(trackItem.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // True unless the url is the last one we failed to get track info from.
    private boolean isNewTrackInfoUrl(String url)
    {
        // A null url is never treated as new.
        return url != null ? !url.equals( lastInvalidInfoUrl) : false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch( id) {
            case 2: {
                // Inflate track info dialog layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create track info dialog.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case 3: {
                // Getting track info dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a fetch task exists; it then drops
                        // the task and pending item and removes the dialog.
                        if( infoTask != null) {
                            infoTask.cancel( true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id) {
            case 2:
                // A recreated dialog is not filled unless it should be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;   // Do nothing unless we want to show this dialog to the user.
                {
                    TextView textView;

                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the no-title string instead of a blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)  textView.setText( trackInfoTitle);
                        else                                                        textView.setText( getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Shoutcast.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the saved scroll position is applied after the text
                                // has been laid out.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if( pendingItem != null) {
                    AudioItem infoItem = pendingItem;

                    // Live streams are queried with MetadataTask unless this url is the last one
                    // that failed, in which case the dialog opens with empty stream data and no
                    // background task.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewTrackInfoUrl(infoItem.uri)) {
                            pendingItem = infoItem;
                            MetadataTask infoTask = new MetadataTask(new Audio41033_TrackInfoLoadListener(this, infoItem));

                            // Save the task so we can cancel it when the dialog is dismissed.
                            this.infoTask = infoTask;
                            infoTask.execute(infoItem.uri);
                        } else {
                            // Go straight to the dialog, without invoking a background task.
                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    else {
                        pendingItem = infoItem;
                        MetadataListener trackInfoListener = new Audio41033_TrackInfoMetadataListener( this, infoItem);
                        // If this is an asset, load track info from the asset file.
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            infoTask = assetInfoTask;
                            try {
                                String assetPath = infoItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    assetPath = folderPath + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                assetInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
								pendingItem = null;
                                if (handler != null) {
                                    handler.post( new Audio41033_TrackInfoErrorRunnable(this, infoItem));
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read from its
                            // uri by FileInfoLoader.
                            FileInfoLoader urlInfoTask = new FileInfoLoader(trackInfoListener);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(infoItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so a failure runnable is
                    // posted.
                    if( handler != null) handler.post( new Audio41033_TrackInfoFailureRunnable( this) );
                    // Analytics.
                    Analytics.logAction( "Audio", "Show Track Info", "Error (AudioItem null)");
                }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // Check that we got permission, and if so perform pending action.
                if (canWriteSettings()) {
					if( pendingRequestType != -1 && pendingTrackIndex != -1)
						setRingtoneOrAlarm( pendingRequestType, pendingTrackIndex);
                } else {
					// The user denied the permission. Clear out pending request.
					pendingRequestType = -1;
					pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        boolean is_phone = false;

        // Get the device's phone functions manager object.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // We're a "phone" device unless we could get the TelephonyManager and it indicates NONE.
        if( telephonyManager != null) {
            switch( telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    is_phone = false;
                    break;

                default:
                    // Phone type is something other than NONE, so this is a phone.
                    is_phone = true;
                    break;
            }
        }
        else {
            // Couldn't access Telephony manager. Assume we're being used as a phone; don't lock features.
            is_phone = true;
        }

        return is_phone;
    }

    /* Has SetRingtoneService copy the track and set it as ringtone, notification or alarm sound. */
    private void setRingtone(int trackIndex, int type) {
        if ( "mounted".equals(Environment.getExternalStorageState()) )
        {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if( item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    } else if (!isPhone() && type == TYPE_RINGTONE) {
                        // Don't allow user to set ringtone on wifi-only device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three TYPE constants are valid; any other value throws IllegalArgumentException.
     */
    private String getTypeName( int type) {
        switch( type) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds title plus optional parenthesised album, artist and year joined by commas, then the
     * uri for remote items, all wrapped in the listening_to text. For example title T, no album,
     * artist A and year Y gives T (A, Y); an item without a title but with a uri gives just the
     * uri.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if( item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            description = item.title;
            if( hasAlbum || hasArtist || hasYear) {
                description += " (";
                if (hasAlbum) {
                    description += album;
                    if( hasArtist) {
                        description += ", " + artist;
                    }
                    if( hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasArtist) {
                    description += artist;
                    if( hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasYear) {
                    description += year;
                }
                description += ")";
            }

            if( item.isRemote()) {
                // Add URL to description.
                if( description.length() > 0)   description += " ";
                description += item.uri;
            }
        }
        else if( item != null && item.uri != null && item.uri.length() > 0) {
            // Share URL.
            description = item.uri;
        }
        // The wrapping happens even when the description is empty, so the result is always the
        // listening_to text.
        description = getString(R.string.listening_to, description);

        return description;
    }

    @Override
    public void onClick(View v) {
        if( v != null) {
            int resId = v.getId();
            if( resId == R.id.play) {
                if( audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    // Post play command with the current track.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of this playlist is played; without a playlist, index 0 is
                    // sent.
                    int track_index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", track_index);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService( intent);

                    // Log this event.
                    getEventName();
                    getString(R.string.Audio41033_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41033");
                }
            }
            else if( resId == R.id.pause) {
                if( audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if( resId == R.id.stop) {
                if( audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if( resId == R.id.prev) {
                if( isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if( playlist != null) {
                    // The adapter is redrawn by hand so the new selection shows.
                    playlist.previous();
					// Adapter should listen for playlist changes but we have to tell it.
                    RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                    if (adaptor != null) adaptor.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if( resId == R.id.next) {
                if( isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if( playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Adapter should listen for playlist changes but we have to tell it.
					RecyclerView.Adapter adaptor = recyclerView.getAdapter();
					if (adaptor != null) adaptor.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if( resId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing the matching message.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
                }
            }
            else if( resId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch( repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Without a refresh menu item yet, only a flag is set, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        if( refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start is dropped too.
     */
    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, then either enables it with the service's duration, position
     * and title while the service is on this playlist, or disables it and resets time, title,
     * buttons and list otherwise.
     */
    private void syncWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null) {
            if( audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if( audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service when the title view has not been found
                    // yet, no status is stored, or the status is the no-track string.
                    if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track))) {
                        // Make sure we have fetched track title.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Synchronize seek bar with service.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String pos_text = TimeFormat.format(pos);
                        setCurrentTimeText(pos_text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Reschedule a timed event if we're playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seeking only reaches the service when it is on this playlist, but
                            // the time label follows the user's drag either way.
                            if (isPlayingPlaylist())	audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // If service is not available or not playing our playlist, disable and reset seek bar.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // No specific track is playing any more, so clear the track title.
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // Update list, so no tracks look like they are still playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age allowed for the
     * saved copy; the outcome arrives by broadcast.
     */
    private void loadPlaylist(long max_age_millisecs)
    {
        Intent loadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.action.LOAD", null, this, Audio41033_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41033_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41033.PlaylistManager.action.SAVE", null, this, Audio41033_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41033_playlist.json");
        // The playlist is handed to the manager before the save request starts, so the service
        // saves this object.
        Audio41033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Play and pause are never both visible; pause shows only while playing and the service is on
     * this playlist.
     */
    private void updatePlayPauseButtons( boolean playing) {
        playing = playing && isPlayingPlaylist();

        if( playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if( playButton != null) {
            // Play button shows when we're stopped, paused or not playing this playlist.
            if( playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if( pauseButton != null) {
            // Pause button shows only while this playlist is playing.
            if( playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the primary color; other modes show
     * the shuffle drawable in the secondary color.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode state) {
        ImageButton buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( buttonView != null) {
            switch( state) {
                case SEQUENTIAL: {
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode state) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if( imageView != null) {
            switch( state) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Use secondary color, because it's off.
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    // Repeat one icon.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Use primary color.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                // ALL_TRACKS uses the plain repeat drawable like OFF, but in the primary color, so
                // OFF and ALL_TRACKS differ only by color.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int theme_color = ThemeUtils.resolveColor( this, R.attr.colorPrimary);
                    imageView.setColorFilter( theme_color);
                    // Use primary color.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so repeated messages replace its text rather than
     * each creating a new toast.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0) {
            if( toast == null)    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            if( toast != null) {
                toast.setText( message);
                toast.show();
            }
        }
    }

    /**
     * Both time setters cache their view on first use and do nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if( totalTimeView == null)    totalTimeView = (TextView) findViewById(R.id.time_total);
        if( totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if( currentTimeView == null)    currentTimeView = (TextView) findViewById(R.id.time_current);
        if( currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and restored.
        statusText = title;
        if( trackTitleView == null)    trackTitleView = (TextView) findViewById(R.id.track_title);
        if( trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the current-time view has been found, and always leaves the label
     * visible, since the blinker may have stopped while it was hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE);   // Make sure the text is visible after stopping.
        }
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected void onUserLeaveHint() { }
}
