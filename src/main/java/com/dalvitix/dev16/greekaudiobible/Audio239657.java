/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, pause, skip, seek and mode changes to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop undoes all of this. The receivers keep the player bar, title and rows in step with the
 * service, and with load, expand and save results from Audio239657_PlaylistManager. Playlists pass
 * between this activity and the manager through the manager's static current playlist, which
 * expandPlaylist and savePlaylist set before starting the service and the receiver reads back.
 * Shuffle and repeat modes are stored in a private preferences file and reapplied to each playlist
 * the manager loads or expands.
 */
package com.dalvitix.dev16.greekaudiobible;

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
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player bar buttons, and receives row clicks and
 * row context-menu creation from PlaylistAdapter. All playback goes through the AudioService
 * reference obtained in audioServiceConnection, so most actions quietly do nothing until that
 * binding has completed.
 */
public class Audio239657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Listens for AudioService broadcasts while the activity is started; onStart registers it for
     * five actions and onStop unregisters it. Every event is dropped unless the service currently
     * holds the same playlist as this activity, so playback of a different playlist never changes
     * this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless the service is playing this activity's playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unrecognised name, and nothing here catches that.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blink timer that toggles the
                    // current-time label. Playing, Preparing and Stopped all call stopTitleBlink,
                    // so the label is left visible in those states.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // A new track is being prepared, so the title comes straight from the service.
                    // The seek bar is reset because the previous track's progress may exceed the
                    // new track's duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopTitleBlink();

                        // Set progress bar back to 0:00 (it may be out of range for the new track)
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event that arrives before
                        // updatePlayerUi has run again must look the view up itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Hide pause button, show play button again
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // Clears the title unless it already shows the no-track placeholder, so
                        // after a stop the title is either empty or that placeholder, never the
                        // old track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change, whichever of the four states arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes both to the seek bar, whose maximum updatePlayerUi sets
                // from getDuration, and to TimeFormat for the label, so both need the same unit.
                // Without a seek bar the label is not updated either.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no-track placeholder. While the service is
                // stopped, a real title is replaced by an empty string unless the placeholder is
                // already showing, which matches the Stopped handling above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist. LOADED and EXPANDED
     * take the manager's static current playlist as the new activity playlist. NOT_LOADED falls
     * back to a full expansion. An ERROR with status ERROR_EXPANDING only stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare the service's playlist with the old activity playlist. It is also true
                // when the service has no playlist at all, so a fresh service is handed the new
                // instance below.
                boolean wasPlaying = audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences first, because the stored playlist may carry
                // modes that the user has changed since it was saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null hand-off playlist means there is nothing to apply, and the broadcast then
                // has no effect at all.
                Playlist tempPlaylist = Audio239657_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Set repeat and shuffle modes to current values (they might have been
                    // changed since this playlist was saved
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new playlist's current index with the track the service is on and
                    // passes the playlist to the service. The view and icons are then rebuilt, and
                    // the playlist is written back so that the saved copy carries the current
                    // modes.
                    advanceAudioService(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    // The service is pointed at this exact instance, so the service and the list
                    // share one object and one current index.
                    if (wasPlaying) {
                        // Change service to the new playlist instance
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // Re-entering a screen whose playlist is paused in the service resumes the
                    // blinking time label, as the Paused state broadcast would.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was NOT loaded. Need to expand it.
                expandPlaylist();

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except that nothing is saved here: expandPlaylist already
                // asks the manager to save after expanding. The refresh animation is stopped even
                // when the manager has no playlist to hand over.
                boolean wasPlaying = audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio239657_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Set repeat and shuffle modes to current values (they might have been
                    // changed since this playlist was saved
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    advanceAudioService(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    if (wasPlaying) {
                        // Change service to the new playlist instance
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs a
                // reaction, because it ends the spinner that expandPlaylist started; save and load
                // errors change nothing on screen.
                String statusString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Reconciles the cache state of each playlist item with the files on disk and with what the
     * audio service is doing, then redraws the list if anything changed. The activity field must
     * be set before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio239657 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Does no work unless both a playlist and a bound cache service exist; the result is
            // then false and onPostExecute does nothing.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean offline = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is only fetched when the service holds this playlist.
                    // Otherwise AudioItem.empty() is used, and isCurrent only takes effect
                    // together with isPlaylistPlaying further down.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item. onStop cancels the task with
                        // interruption allowed, so a long playlist stops partway through.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isReady(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // A pinned item counts as present only when caching is enabled and
                                // its cache file exists. For example, with caching turned off,
                                // offline is false, so every pinned item is unpinned and changed
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                        (offline && activity.cacheService != null && cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        // File was pinned but has been deleted by the user.
                                        // Unpin the item so we don't waste time checking it in the future.
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Any item still marked DOWNLOADED is always resolved here: it
                                    // is either pinned, if its file is present, or reset to NONE.
                                    // Either way the list must be redrawn.
                                    changed = true;
                                    boolean fileExists =
                                        (offline && activity.cacheService != null && cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        // File was downloaded and hasn't been deleted
                                        // since set to DOWNLOADED.
                                        activity.cacheService.setDownloaded(key, true);

                                    } else {
                                        // Reset these items to NONE
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                // The state is read from the cacheItem fetched above, after any
                                // setDownloaded or setStatus calls on the service for the same
                                // key.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are asked for again only when auto-download is on,
                                // and only for remote, non-live items, because a live stream has
                                // no finite file to cache.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    // try to start downloading these again
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is reset to STOPPED, so at
                                    // most the current row keeps a playing state.
                                    if (!isPlaylistPlaying || !isCurrent) {
                                        // Not playing so reset state to STOPPED
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // status as set above.
                            if (isPlaylistPlaying && isCurrent) {
                                // set if playing within service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Update items that have been deleted outside the app
                    final int count = activity.playlist.size();
                    // Without a bound audio service only the disk checks run; playback states are
                    // left untouched because there is nothing to compare them with.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isReady(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                        (offline && activity.cacheService != null && cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        // File was pinned, but has been deleted by the user.
                                        // Unpin the item so we don't waste time checking it in the future.
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                        (offline && activity.cacheService != null && cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        // File was downloaded and hasn't been deleted
                                        // since set to DOWNLOADED.
                                        activity.cacheService.setDownloaded(key, true);

                                    } else {
                                        // Reset these items to NONE
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    // As in the bound branch, a DOWNLOADED item always ends up
                                    // either pinned or reset, so the list is flagged for a redraw.
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The result travels to onPostExecute as a boxed Boolean, because the task is declared
            // with raw Object types.
            return (new Boolean(changed));
        }

        @Override
        protected void onCancelled() {
        }

        @Override // Called on UI thread after doInBackground is finished
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The adapter is refreshed only if the task was not cancelled
            // and at least one item changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private static boolean defaultFlag = true;
    /**
     * One helper is shared by all instances of this activity; isActivityEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper hostHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isActivityEnabled() {
        return hostHelper.isEnabled(this, "none");
    }
    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239657_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the display rotation read in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * These three request codes serve as the runtime-permission request code, as the
     * pendingPermissionType value, and as the switch key that picks the RingtoneManager type in
     * requestRingtonePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    // Request code used when asking the user for the write settings permission
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private View trackInfoView;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title, the times and an active mode icon.
     * applyThemeColors replaces the initial value whenever a theme colour is given or can be
     * resolved.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for mode icons in their inactive state. applyThemeColors derives it from primaryColor
     * when the toolbar theme is available.
     */
    private int secondaryColor = -536870913;
    /**
     * Scroll offset of the track info dialog. It is saved only while the dialog is showing, and
     * reapplied in onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog. showTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under GettingTrackInfo; when it comes back in
     * onCreate, the playlist is loaded with a maximum age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;

    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected. onStop
     * unbinds both connections when either flag is set, which covers a binding that has not
     * completed yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Service used to play the track
    private AudioService audioService;

    // Service used to cache the tracks
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Receives the AudioService instance. It refreshes the UI, restores the paused blink, handles
     * any requested start-up playback, and then updates the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Get a reference to the service called
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            tryPlayTrackOnStartup();

            updateModeIcons();
        }

        // This is called when the connection with the service has been unexpectedly disconnected
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Reconciles the activity playlist with the service after binding. An empty service receives
     * this playlist without autoplay. A service that already holds the same playlist has its
     * instance adopted here, so the adapter shows the service's current index and state. After
     * that, a track requested through the intent, or a pending start from the first track, is
     * played once.
     */
    private void tryPlayTrackOnStartup() {
        if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

            } else {
                // When the playlists match, the activity switches to the service's own instance
                // rather than replacing it, so playback is not restarted.
                boolean replaced = playlist.isSamePlaylist(p);
                if (replaced) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
            }
            // autoPlayTrack comes from the AutoPlayTrack intent extra, read only on first
            // creation. It is reset to -1 after use, so a later reconnect does not play it again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                startPlaybackPending = false;

            } else if (startPlaybackPending) {
                playTrack(0);
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Receives the AudioCacheService instance and opens its cache data before any cache query is
     * made.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // We've bound to AudioCacheService, so cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Init cache files.
            if (cacheService != null) {
                // The shared cache file is selected first, then this screen's own cache file is
                // loaded and merged into it; the merge depends on the selected file.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239657_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };


    /**
     * A themeColor of -1 takes the text colour of the toolbar theme. If the theme attribute does
     * not resolve (id 0), primaryColor keeps its current value. secondaryColor starts as
     * primaryColor and is then derived from it through the toolbar theme. The two colours are then
     * applied to every control that is found; missing views are skipped.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, com.dalvitix.dev16.greekaudiobible.R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio239657.this, themeResId));
            }

        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getAttributeResourceId(this, com.dalvitix.dev16.greekaudiobible.R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);

        TextView time = (TextView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_current);
        if (time != null) time.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView duration = (TextView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_total);
        if (duration != null) duration.setTextColor(primaryColor);
    }

    private int controlsBackgroundColor;
    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        // A background colour of -1 leaves the controls background unchanged, while the theme
        // colours are still applied.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }



    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts the animation. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources allow the playlist to be expanded by
     * Audio239657_PlaylistManager. Such playlists are loaded and saved through the manager instead
     * of being built synchronously.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    /**
     * Set when the activity is being kept for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingConfiguration;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask playlistLoadTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Mirrors whatever setTrackTitle last showed, even before the title view exists, so it can be
     * saved and restored and compared with the no-track placeholder.
     */
    private String statusText; // currently shown in title

    /**
     * Track index passed to TrackNames.getName when share text would otherwise be empty.
     */
    int lastTrackIndex = -1;
    /**
     * A pending ringtone request, held while permission dialogs or the system settings screen are
     * showing; -1 means none. Every exit path of the permission flow resets both values.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is created before the first lines of onCreate that might need it;
        // onStart relies on it for receiver registration.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239657_activity_title);

        // The player controls are inflated from a stub. With NO_ID the inflated root keeps its own
        // id, so later findViewById calls for the buttons still work.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Set the layout you want on the ViewStub
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the IDs from their own layout, so
            // findViewById can still reach the buttons.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and only if not already cached; missing buttons are
        // skipped, so a layout without some controls still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that row changes do not alter the list's own size, so adapter updates can skip
        // a full relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean firstLaunch = false;
        // Restores the dialog texts, the status title and the refresh flags saved by
        // onSaveInstanceState; the keys must match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track info request marks the start like a first launch, which forces a
            // maximum playlist age of 0 below.
            if (pendingItem != null) {
                firstLaunch = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // If the manager is idle, this start decides how the playlist is obtained. An expandable
        // playlist is loaded asynchronously, and a non-expandable one is built at once from the
        // array resources.
        if (!Audio239657_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist intent service has never been started
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239657_track_types, R.array.Audio239657_track_files);
            if (playlistExpandable) {
                // Playlist can be expanded if needed
                needRefresh = true;
                long timeout;
                if (showingTrackInfo || firstLaunch) {
                    timeout = 0L;
                } else {
                    // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. A stored playlist
                    // within that age can be reused; an open dialog or a pending info request
                    // passes 0 instead.
                    timeout = (1000L * 60L * 60L * 24L);
                }
                loadPlaylist(timeout);

            } else {
                // Playlist cannot be expanded, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239657/playlist_351623_214224_239657";
                expander = expander.addTracks(this, R.array.Audio239657_track_files, R.array.Audio239657_track_titles, R.array.Audio239657_track_descriptions, R.array.Audio239657_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }

        } else {
            // The manager is already busy, so its reply will arrive through
            // PlaylistManagerReceiver. On a fresh start the flags are computed here; on recreation
            // they came from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239657_track_types, R.array.Audio239657_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio239657_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on each start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the two services at most once per start cycle. The serviceBinding flag also stops
        // a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to AudioService
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to Audio events
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Start listening to SetRingtoneService events
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Start listening to PlaylistManager events
        if (playlistManagerReceiver == null) {
            IntentFilter saveRestoreIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            saveRestoreIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            saveRestoreIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saveRestoreIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            saveRestoreIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.broadcast.ERROR");
            saveRestoreIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, saveRestoreIntentFilter);
            }
        }

        // Refreshes the player bar right away; it shows the no-track state until the service
        // connection arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synchronised on restart. An EXPANDED status expands
        // again; a SAVED status reloads with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio239657_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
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

        // Stores the list scroll position and playback state, which updatePlaylistView restores.
        saveListPosition();
        retainingConfiguration = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, since
        // that work ends in a save of its own.
        if (playlistExpandable && !Audio239657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelling with interruption lets doInBackground stop at its next isCancelled check.
            cacheSyncTask.cancel(true); // may interrupt
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening to Audio events
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to SetRingtoneService events
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to PlaylistManager events
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are cleared so that the next updatePlayerUi, setTrackTitle or Stopped
        // event looks them up again; progressUpdater also stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels an info fetch that is still running and drops the service reference before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back. The keys on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is written only while the dialog is showing; otherwise
        // onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View temp = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.scrollview);
            if (temp != null) {
                trackInfoScrollY = temp.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Receiver fields are null while unregistered, and onStart and onStop use that as the
     * registration flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    // Type of player currently available (in-app or podcast)
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    /**
     * Starts a full expansion in the manager. It first stores an empty shell playlist, with path,
     * modes and id, as the manager's current playlist. It then passes the resource arrays and the
     * JSON file name, and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED
     * or ERROR, which stop the refresh animation that is started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239657_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239657/playlist_351623_214224_239657";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The hand-off must be set before startService, so the manager finds the shell when it
        // handles the intent.
        Audio239657_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239657_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239657_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239657_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239657_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239657_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, for example from a row that is no longer bound, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio239657_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239657");
    }

    /**
     * Marks the track as current in the playlist, then asks the service to play it by index.
     * Nothing is sent unless the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi take the title from the
            // service, because that method replaces the title whenever trackTitleView is null.
            trackTitleView = null;
            // If the connection had dropped, the play intent is reused to bind again;
            // onServiceConnected then refreshes the UI, so the refresh here is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode settings live in a named preferences file that is separate from getPreferences,
        // which holds the list position.
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the activity playlist, updates the icon, stores
     * it synchronously under REPEAT_MODE and shows the optional message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String customMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (customMessage != null && customMessage.length() > 0) {
            showToast(customMessage);
        }
    }

    /**
     * Sets the mode on the activity playlist, shuffling it when switching to SHUFFLE. The
     * service's playlist is shuffled only if its order differs from the activity's. For example,
     * when the service holds the same instance, it already has the new order, so it is not
     * shuffled a second time. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String customMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activityPlaylist = null;
        if (audioService != null) {
            activityPlaylist = audioService.getPlaylist();
        }
        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !activityPlaylist.hasSameOrder(playlist) : true) {
                    activityPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (customMessage != null && customMessage.length() > 0) {
            showToast(customMessage);
        }
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf throws if the stored string is not a
     * RepeatMode name. The playlist or service fallback applies only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first row that is fully visible is stored. -1, when no row is fully visible, becomes
        // 0, so restoring scrolls to the top.
        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // item index of -1 means no item is completely visible
        if (itemIndex == -1) {
            itemIndex = 0;
        }

        // save index and player state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The playback state name and current index are stored only when a playlist
                // exists; the list index is always stored.
                editor.putInt("listIndex", itemIndex);
                if (playlist != null) {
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
        inflater.inflate(com.dalvitix.dev16.greekaudiobible.R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its share icon when sharing is
        // enabled, and removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dalvitix.dev16.greekaudiobible.R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh that was requested
        // before the menu existed now starts its animation.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(com.dalvitix.dev16.greekaudiobible.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu is prepared, so
        // the check marks follow changes made with the toolbar buttons.
        MenuItem shuffleMenuItem = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off;

                } else {
                    id = com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_on;
                }
                MenuItem defaultMenu = shuffleSubMenu.findItem(id);
                if (defaultMenu != null) {
                    defaultMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off;
                // Maps each repeat mode to its submenu entry; an unexpected mode leaves the OFF
                // entry checked.
                switch (mode) {
                    case OFF:
                        id = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem defaultMenu = repeatSubMenu.findItem(id);
                if (defaultMenu != null) {
                    defaultMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = false;

        switch (item.getItemId()) {
            // This item only shows a toast saying there is no current track.
            case com.dalvitix.dev16.greekaudiobible.R.id.goto_current_track:
                Toast.makeText(Audio239657.this, com.dalvitix.dev16.greekaudiobible.R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;

            case com.dalvitix.dev16.greekaudiobible.R.id.share:
                StringBuilder bodyText = new StringBuilder("");

                // Without a playing track, the share text describes the playlist's current item,
                // if there is one. Otherwise it uses the service's now-playing title, unless that
                // is the no-track placeholder, followed by the uri for remote items.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        bodyText.append(getShareText(playlist.getCurrentItem()));
                    }

                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track))) {
                        bodyText.append(getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to, title));
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (bodyText.length() > 0) {
                            bodyText.append(" ");
                        }
                        bodyText.append(currentItem.uri);
                    }
                }
                String shareText = bodyText.toString();
                // An empty share text falls back to the name of lastTrackIndex.
                if (shareText.length() == 0) {
                    shareText = getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                actionTaken = true;
                break;

            // The shuffle entries leave actionTaken false, so the call also reaches the
            // superclass.
            case com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
            case com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;

            // The repeat entries act only when a playlist exists; without one they go to the
            // superclass.
            case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off: if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); actionTaken = true; } break;
            case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_all: if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); actionTaken = true; } break;
            case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_single: if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); actionTaken = true; } break;

            case com.dalvitix.dev16.greekaudiobible.R.id.refresh:
                // Save playlist position
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio239657_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239657");
                Analytics.logAction("Audio", "Refresh", null);

                actionTaken = true;
                break;

            case com.dalvitix.dev16.greekaudiobible.R.id.stop:
                if (audioService != null) {
                    // Stop is sent through the service's stop action, even if the service is
                    // playing another playlist.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                actionTaken = true;
                break;

            default:
                break;
        }

        return (actionTaken || super.onOptionsItemSelected(item));
    }

    /**
     * Compared with item uris by hasNewTrackInfoHtml, and saved and restored with the instance
     * state.
     */
    volatile String lastTrackInfoHtml;
    /**
     * These flags decide which context-menu entries appear and whether their handlers act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each entry uses its group id as the action and the playlist index as its item id;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // Only a real item gets the track info entry; otherwise the header shows a generic
            // title.
            menu.setHeaderTitle(item.title);

            // Add a menu item to display description and other metadata about this track
            menu.add(6, index, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony-capable device, as decided by
        // isPhoneAvailable.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, index, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, index, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist index set in onCreateItemContextMenu; -1 is passed on
        // to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Show track info
                            item.type.isLiveStream();
                            pendingItem = item;
                            // showDialog creates the progress dialog, and onPrepareDialog starts
                            // the fetch for pendingItem.
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    }
                    break;
                }
            case 1: {
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first. Without it, the user is sent
                        // to the settings screen, and onActivityResult resumes this flow with the
                        // same code and index.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);

                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                }
            case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
            case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
            case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // getShareText always wraps its text in the listening_to string,
                                // so the fallback below applies only if that formatted string is
                                // empty.
                                String shareText = getShareText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
            // Play in the background once the track is available in the cache
            case 11: {
                // Plays the track once the cache has downloaded it. A play intent for the service
                // is wrapped in a PendingIntent and handed to the cache service together with a
                // pending playlist-load intent. Each PendingIntent uses a fresh IdGenerator
                // request code, so the system does not match it with an earlier one.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist activityPlaylist = playlist;
                        String title = item.title;

                        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (activityPlaylist != null) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", activityPlaylist.id);
                        }
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239657_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }

                        Intent playlistLoader = Audio239657_PlaylistManager.createLoadIntent(this, "Audio239657_playlist.json");
                        PendingIntent pendingLoader = PendingIntent.getService(this, IdGenerator.next(), playlistLoader, 0);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoader);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        // Without a bound cache service, the download and autoplay request is sent
                        // as a DOWNLOAD intent, which starts that service.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoplayIntent);

                            } else {
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent); // plays the file when it is available
                                this.startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio239657_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239657");

                        } else {
                            Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(index);
                // Only remote, non-live items can be downloaded. As with autoplay, an unbound
                // cache service is reached through a DOWNLOAD intent, with autoplay off.
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(item.uri);

                    } else {
                        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            // Move selected item to head of the cache service download queue
            case 13: {
                // Calls cancelDownload for the item's uri, and only when the cache service is
                // bound.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            }
            // Play
            case 14: {
                playTrack(index);

                getEventName();
                getString(R.string.Audio239657_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239657");
                break;
            }
            // Play
            case 15: {
                playTrack(index);

                getEventName();
                getString(R.string.Audio239657_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239657");
                break;
            }
            // Pause
            case 16: {
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; other rows do nothing.
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            // Stop
            case 17: {
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            // Reset the playback position
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // On the current track the service seeks to 0 and the cached progress is cleared.
                // On any other track only the cached progress is cleared, which needs a bound
                // cache service. The list is redrawn only when something was reset.
                boolean refreshList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    refreshList = true;

                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    refreshList = true;
                }
                if (refreshList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete from the cache
            case 19: {
                if (playlist == null) {
                    break;
                }
                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // starts the service to do it.
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(item.uri);

                    } else {
                        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
                        this.startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Stores the request, then makes sure external storage can be written. When permission is
     * missing, a rationale dialog or a direct request follows, and the outcome arrives in
     * onRequestPermissionsResult. When it is already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestRingtonePermission(int permissionRequestCode, int playlistIndex) {
        pendingPermissionType = permissionRequestCode;
        pendingTrackIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.dalvitix.dev16.greekaudiobible.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive asks for the permission with the stored code; the negative
                            // button and a cancel both clear the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio239657.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }

                    });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio239657.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }

        } else {
            // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart through the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need and opens the system write-settings screen for this package.
     * onActivityResult continues the flow under request code 50.
     */
    private void requestSettingsPermission(int permissionRequestCode, int playlistIndex) {
        pendingPermissionType = permissionRequestCode;
        pendingTrackIndex = playlistIndex;

        showPermissionDialog(getString(com.dalvitix.dev16.greekaudiobible.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

            });
    }

    /**
     * Before Android M, writing system settings did not need a runtime grant, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Created on the thread that builds the activity, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private static final int DIALOG_NOW_PLAYING_DESCRIPTION = 2;
    private static final int DIALOG_TRACK_INFO = 3;


    private boolean hasNewTrackInfoHtml(String location) {
        // True when the uri is non-null and differs from lastTrackInfoHtml; a null uri always
        // gives false.
        return (location != null && !location.equals(lastTrackInfoHtml));
    }

    /**
     * Called when a fetch ends. It clears the task and pending item at once, then posts the dialog
     * work to the UI thread, where it replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO);
                    String trackInfo = null;
                    // ShoutcastInfo.empty() marks a stream with no server stats, so only the plain
                    // title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text, zero the offline text. The
                        // listener counts and bitrate follow, each on its own line.
                        trackInfo = getString(info.status != 0 ? R.string.metadata_status_online :
                                              R.string.metadata_status_offline) +
                                    EOL +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                    EOL +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    EOL +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    EOL +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = trackInfo;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always set to empty here, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_NOW_PLAYING_DESCRIPTION);

                    // Only records an analytics action; the dialog has already been requested.
                    boolean validTag = hasNewTrackInfoHtml(item.uri);
                    if (validTag) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its widgets.
            case DIALOG_NOW_PLAYING_DESCRIPTION:
                // Create the custom track info dialog view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new AlertDialog.Builder(Audio239657.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                    })
                    .create();
                break;

            case DIALOG_TRACK_INFO:
                // Indeterminate progress dialog shown while info is fetched; cancelling it stops
                // the running task and forgets the pending item.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_NOW_PLAYING_DESCRIPTION) {
            // Only fills the dialog while it is meant to be showing. Each section is visible only
            // when its text is non-empty; a missing title shows the no-title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                // Bring dialog contents up to date.
                TextView title = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(com.dalvitix.dev16.greekaudiobible.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; an earlier scroll would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_TRACK_INFO) {
            // Opening the progress dialog starts the fetch. Live streams use MetadataTask when
            // hasNewTrackInfoHtml allows it, or else show only the title. Asset files read their
            // info from an asset file descriptor, and other files are loaded from their uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean validTag = hasNewTrackInfoHtml(item.uri);
                    if (validTag) {
                        pendingItem = item;

                        MetadataTask.LoadListener listener = new Audio239657_DownloadTrackInfoListener(this, item);
                        MetadataTask downloader = new MetadataTask(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    pendingItem = item;

                    MetadataListener listener = new Audio239657_MetadataTrackInfoListener(this, item);

                    if (item.isAsset()) {
                        // Audio file stored in the assets folder
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            // When retrieving an asset resource, we need to specify the full path.
                            String audioFolderName = playlist != null ? playlist.folder : null;
                            if (audioFolderName != null && !"".equals(audioFolderName)) {
                                assetPath = audioFolderName + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });

                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // error runnable is posted, so no task stays pending.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio239657_TrackInfoErrorRunnable(this, item));
                            }
                        }

                    } else {
                        // Audio file served by an internet server
                        FileInfoLoader loadTask = new FileInfoLoader(listener);

                        trackInfoTask = loadTask;

                        loadTask.execute(new String[] { item.uri });
                    }
                }

            } else {
                // Without a pending item there is nothing to fetch, so a failure runnable is
                // posted instead.
                if (handler != null) {
                    handler.post(new Audio239657_UnableToGetInfoRunnable(this));
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant was given and a request is pending,
        // the storage permission step runs next; otherwise the pending request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // A device without a telephony manager is treated as a phone
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio; that hides the ringtone menu
        // entry and makes setRingtone refuse TYPE_RINGTONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that ringtones are possible on this device. Each
     * failure shows its own toast. Once all checks pass, SetRingtoneService receives the item, the
     * folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Alarm is handled outside the switch. Any type other than alarm, ringtone or notification
        // throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(com.dalvitix.dev16.greekaudiobible.R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(com.dalvitix.dev16.greekaudiobible.R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(com.dalvitix.dev16.greekaudiobible.R.string.alarm_sound);
    }


    /**
     * Builds the share text: the title, optional metadata in brackets, and the uri for remote
     * items. For example, title "Song", artist "A", no album and year "2000" give "Song (A,
     * 2000)", followed by a space and the uri if the item is remote. An untitled item uses just
     * its uri. The result is always wrapped in the listening_to string, even for a null item.
     */
    private String getShareText(AudioItem item) {
        StringBuilder bodyText = new StringBuilder("");

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean anyMetadata = (artist != null && artist.length() > 0) ||
                                      (album != null && album.length() > 0) ||
                                      (year != null && year.length() > 0);
                if (anyMetadata) {
                    StringBuilder sb = new StringBuilder(title).append(" (");

                    if (artist != null && artist.length() > 0) {
                        sb.append(artist);

                        if (album != null && album.length() > 0) {
                            sb.append(", ").append(album);
                        }
                        if (year != null && year.length() > 0) {
                            sb.append(", ").append(year);
                        }

                    } else if (album != null && album.length() > 0) {
                        sb.append(album);
                        if (year != null && year.length() > 0) {
                            sb.append(", ").append(year);
                        }

                    } else if (year != null && year.length() > 0) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                bodyText.append(title);

            } else {
                String shortName = item.uri;
                if (shortName != null && shortName.length() > 0) {
                    bodyText.append(item.uri);
                }
            }
        }

        return (getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to, bodyText.toString()));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity playlist to the service and starts its current index, or 0 when
        // there is no playlist.
        if (id == com.dalvitix.dev16.greekaudiobible.R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getString(R.string.Audio239657_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239657");

        } else if (id == com.dalvitix.dev16.greekaudiobible.R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == com.dalvitix.dev16.greekaudiobible.R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == com.dalvitix.dev16.greekaudiobible.R.id.prev) {
            // While the service holds this playlist, previous and next go to the service.
            // Otherwise only the activity playlist's current index moves, and the rows are
            // redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == com.dalvitix.dev16.greekaudiobible.R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and confirms the new mode in a
            // toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalvitix.dev16.greekaudiobible.R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev16.greekaudiobible.R.string.audio_shuffle_is_off));
            }

        } else if (id == com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev16.greekaudiobible.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev16.greekaudiobible.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev16.greekaudiobible.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the progress action view on the refresh item. If the menu has not been created yet,
     * the request is remembered, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            // Start the animation once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. Without a service, or when the service holds
     * another playlist, the bar is reset to the no-track state. Otherwise the seek range, title,
     * position and total time come from the service, progress polling starts if it is playing, and
     * a seek listener is attached.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the placeholder is showing. This keeps error text or an
                    // empty stopped title in place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service reports -1 for an unknown position or duration, which is shown
                    // as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));

                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek the service, and only when it holds this playlist.
                        // The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                // set button states again to reflect current state
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    private static final int SEEK_POSITION_INTERVAL = 1000; // milliseconds
    /**
     * Polls the service position once per second. It reschedules itself only while the service is
     * playing and the seek bar exists, so pausing or onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, SEEK_POSITION_INTERVAL);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a full expansion.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.action.LOAD", null, this, Audio239657_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239657_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239657.PlaylistManager.action.SAVE", null, this, Audio239657_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239657_playlist.json");
        // The playlist is handed over through the static current playlist before the save intent
        // is started.
        Audio239657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gets the service ready to use a newly loaded playlist. When the service holds a different
     * object of the same playlist, the new playlist's current index is moved to the track the
     * service is on, and its playback state is copied. A service holding an unrelated playlist
     * keeps it, with no changes.
     */
    private void advanceAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activityPlaylist = audioService.getPlaylist();
            if (activityPlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's own instance, the index is left
                // alone and only the state is copied.
                if (!activityPlaylist.equals(playlist)) {
                    if (!activityPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = activityPlaylist.getCurrentIndex();
                    // Make sure the same track is the current one
                    if (index == -1 ||
                            !AudioItem.areSame(activityPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                // An item may have the same location but slightly different metadata
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Advance the playlist to the correct track
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service holds no playlist or a matching one, and also when its
            // playlist is the activity's own instance.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Creates the adapter on first use, or else swaps in the new playlist, then scrolls to the
        // row saved by saveListPosition.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239657));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activityPlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(activityPlaylist);

                // A requested track starts only if the service is stopped, or paused on another
                // playlist. For example, while another playlist is playing, neither test holds and
                // nothing starts, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (!startPlaybackPending) {
                    // Without a pending start, the restored current index and state stay as they
                    // are.
                    return; // leave restored playlist state intact
                }
                Playlist activityPlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(activityPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        boolean visible = isPlaying;
        // Only show the pause button while this activity's playlist is playing
        visible = visible && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                // hide the play button
                playButton.setVisibility(View.GONE);

            } else {
                // show the play button
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                // show the pause button
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                // hide the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Set the correct drawable
        ImageButton shuffle = (ImageButton) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle keeps the current drawable and takes the primary tint, while sequential or
            // an unknown mode resets the drawable and takes the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Set the correct drawable
        ImageView repeat = (ImageView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain drawable with the
            // primary tint, and OFF uses it with the secondary tint.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, com.dalvitix.dev16.greekaudiobible.R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quickly toggling modes replaces the message instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio239657.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState and the
        // placeholder checks see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Visibility phase of the blinking time label; each tick shows the label if this is true and
     * hides it otherwise, then flips the value.
     */
    private boolean titleBlinkState = false;
    // Toggles the current time display while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the current-time view has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    private void stopTitleBlink() {
        // The timer is stopped and the label made visible only when the view is cached; before the
        // first setCurrentTime call this does nothing.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist as this activity, whether that
        // playlist is playing, paused or stopped.
        Playlist activityPlaylist = null;
        if (audioService != null) {
            activityPlaylist = audioService.getPlaylist();
        }
        return (audioService != null && playlist != null && playlist.isSamePlaylist(activityPlaylist));
    }

    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. tryPlayTrackOnStartup or
     * updatePlaylistView resets it after use.
     */
    private int autoPlayTrack = -1;

}
