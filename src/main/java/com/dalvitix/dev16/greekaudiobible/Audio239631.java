package com.dalvitix.dev16.greekaudiobible;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio239631 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isActivityEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Receives the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop. Each action is matched by its full string; the playback state, position, now-playing
     * text and error message come from intent extras and are written straight into the control
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts for whatever playlist it holds. When that is not this
            // activity's playlist, the controls keep the "No Track" state that updatePlaybackUi
            // set, so every action is ignored here.
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or is not the exact name of a
                // PlaybackState constant, so the service must send the enum name, for example
                // "Paused".
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                case Stopped:
                    // onStop sets seekBar to null, so after a restart the view is looked up again
                    // before it is reset to the start.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    // False shows the play button and hides pause; see updatePlayButtons.
                    updatePlayButtons(false);
                    resetBlink();

                    // a status message such as "No Track" stays, a track title is cleared
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // updatePlaybackUi reads duration and position from the service again and,
                    // while playing, schedules progressRunnable, which moves the seek bar once per
                    // second.
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    resetBlink();
                    break;

                case Paused:
                    // While paused the blink timer toggles the current-time label between visible
                    // and invisible; the Playing, Preparing and Stopped branches stop it through
                    // resetBlink, which also leaves the label visible.
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Preparing:
                    // A track that is preparing already has a title, so it is shown before
                    // playback starts; true makes the pause button visible so the user can
                    // interrupt the load.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    resetBlink();

                    // new track, show 0:00 for position
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                default:
                    break;
                }

                // Rows may show which track is current or playing, so the whole list is redrawn
                // after any state change. recycler is assigned in onCreate, before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from audioService.getDuration, so it can be used as
                    // progress unchanged; TimeFormat turns it into the label text.
                    int absolutePosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(absolutePosition);
                    setCurrentTime(TimeFormat.format(absolutePosition));
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                String title;
                // An empty or missing text becomes the no_track string; that exact string is the
                // marker other methods compare statusText with to decide whether a title may be
                // overwritten.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = nowPlayingText;
                    // while stopped, only a status message stays on screen
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if (! "com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but matches no branch; only ERROR reaches
                // this point, and its message replaces the title line until the next title update.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast delivered to an instance has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache state with the files on disk and with what the audio
     * service is playing. doInBackground returns a Boolean that is true when any state was
     * written, and onPostExecute redraws the list only then. It reads the activity's fields
     * through its activity reference, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239631 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Accumulates across all items; a single changed item is enough to redraw the list.
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Read once per run: with caching off, every item marked downloaded is treated as
                // having no file, and queued items are only downloaded when auto download is on.
                boolean keepDownloadedFiles = CacheSettings.isCacheEnabled();
                boolean downloadFilesInQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), so no item of this playlist can match it in isSameAs.
                    boolean currentPlaylistPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (currentPlaylistPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    // bring the cache state of every playlist item in line with the files and the service
                    int playlistSize = activity.currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked before each item, so cancel(true) from onStop ends the loop at
                        // the next item boundary instead of finishing the whole playlist.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentTrack = item.isSameAs(currentTrack);

                            // Items without a ready cache entry skip the file checks, but may
                            // still get their playing state below if they are the current track.
                            if (activity.cacheService.isReady(uri)) {
                                boolean wasChanged = false;
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                CacheItem.CacheState currentPlaylistState;

                                // Example: an item marked downloaded whose file was deleted, or
                                // any downloaded item when caching is off, has its downloaded flag
                                // cleared so its row no longer offers the local copy.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // fileExists stays false unless caching is on and the item has
                                    // a non-empty file name whose path resolves to an existing
                                    // file.
                                    if (keepDownloadedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getPath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (! fileExists) {
                                        // this was downloaded, but the file no longer exists.
                                        activity.cacheService.setDownloaded(uri, false);
                                        wasChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED while the flag is not set: the
                                    // flag is set when the file is there, otherwise the state
                                    // falls back to NONE. Either way the entry was rewritten, so
                                    // wasChanged is set.
                                    boolean fileExists = false;
                                    if (keepDownloadedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getPath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);

                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    wasChanged = true;
                                }
                                currentPlaylistState = cacheItem.state;

                                // A queued item is only handed to requestDownload when it is
                                // remote and not a live stream; local and live items stay queued.
                                if (downloadFilesInQueue && currentPlaylistState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (! item.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(item.uri);
                                        }
                                    }
                                } else if (currentPlaylistState == CacheItem.CacheState.PLAYING || currentPlaylistState == CacheItem.CacheState.STREAMING) {
                                    // an item marked as playing that is not the current track was stopped
                                    if (! currentPlaylistPlaying || ! itemIsCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        wasChanged = true;
                                    }
                                }

                                changed = changed || wasChanged;
                            }

                            // The service's current track gets its state from the service itself:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other service state the entry is left as it is.
                            if (currentPlaylistPlaying && itemIsCurrentTrack) {
                                boolean wasChanged = false;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    wasChanged = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }

                                changed = changed || wasChanged;
                            }
                        }
                    }

                } else {
                    // no service, only check the downloaded files
                    int playlistSize = activity.currentPlaylist.size();

                    // Same file checks as above, without touching playing states, because nothing
                    // is known about what the service plays.
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepDownloadedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getPath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (! fileExists) {
                                        // this was downloaded, but the file no longer exists.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepDownloadedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getPath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);

                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the task is untyped; onPostExecute casts the result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled run does not redraw, and neither does a run that wrote nothing.
            if (! isCancelled() && b.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Track info dialog and loader members
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoLoader;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog; read from the live view in
     * onSaveInstanceState and reapplied by onPrepareDialog with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; showTrackInfo fills them, onPrepareDialog shows a row
     * only when its text is non-empty, and they go through the saved state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded; set by the track info context entry, cleared when the
     * loader reports or is cancelled. Saved as "GettingTrackInfo", so a recreated activity treats
     * the dialog as still being restored.
     */
    AudioItem pendingItem;
    /**
     * Loader currently running for pendingItem; cancelled by onDestroy or by cancelling the
     * progress dialog.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item URI in isNewTrackInfo; it is kept across configuration changes in the
     * saved state.
     */
    volatile String lastBad7Html;

    /**
     * Ids for the managed dialogs: showDialog creates each once through onCreateDialog and
     * prepares it on every show through onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;

    /**
     * True when the playlist is obtained through Audio239631_PlaylistManager (load, expand, save)
     * instead of being built in place; decided in onCreate and kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are there; consumed by
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created yet or refresh was removed
     * from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made before the menu existed; onCreateOptionsMenu starts
     * it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item, set when the playlist is expandable; saved as
     * "NeedRefreshAction".
     */
    private boolean refreshPending;
    boolean unusedFlagPlaceholder;

    /**
     * The playlist shown by the list. It may be replaced by the service's own object in
     * onServiceConnected or by the manager's playlist in PlaylistManagerReceiver, so code should
     * not hold on to an earlier reference.
     */
    private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * View references are looked up lazily; onStop and playTrack set some of them to null so the
     * next use finds the current view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, even when no title view was found. Comparing it with
     * the no_track string tells whether a status message or a real title is on screen; it is saved
     * as "StatusText".
     */
    private String statusText;

    /**
     * Passed to TrackNames.getName for share text when no other description is found; the local
     * currentIndex variables in PlaylistManagerReceiver shadow this field and do not change it.
     */
    int currentIndex = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row held across the permission
     * dialogs, the system settings screen and the permission result; -1 in both means no request
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick run of messages replaces the text instead of
     * queueing toasts.
     */
    private Toast toast = null;

    /**
     * Defaults until applyColors reads the toolbar theme; activeColor tints the controls and the
     * on states, inactiveColor the off states of the shuffle and repeat indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Running sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Decide which entries onCreateItemContextMenu adds; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's
     * playlist as currentPlaylist and align it with the audio service; NOT_LOADED starts an
     * expansion from the resources; ERROR only stops the refresh animation when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or holds the one this activity showed, so the new object may be handed
                // to it below.
                boolean reconnectToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                // Shuffle and repeat come from the preferences and overwrite the values in the
                // loaded playlist, so the user's last choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio239631_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // A break leaves this block without giving the playlist to the service; the
                    // steps after the block still run.
                    merge_playlist: {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();

                            if (servicePlaylist != null) {
                                Playlist.checkState();

                                // Playlists that are not equal but are the same playlist differ
                                // only in state, so the loaded copy takes over the service's
                                // current track.
                                if (! servicePlaylist.equals(currentPlaylist)) {
                                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                                        // do not do anything, not even save the playlist
                                        break merge_playlist;
                                    }

                                    // find the service's current track in the loaded playlist
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    // Example: the service reports index 4 but its item at 4 is
                                    // not its current item. The current item is then searched in
                                    // the loaded playlist, first as an item and then by URI; a hit
                                    // at 7 makes 7 current, and an index that is not valid changes
                                    // nothing.
                                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentIndex = playlist.indexOf(currentTrack);
                                            if (currentIndex == -1) {
                                                currentIndex = playlist.indexOfUri(currentTrack.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentIndex)) {
                                        playlist.setCurrentIndex(currentIndex);
                                    }
                                }

                                // Copies the playback state so rows drawn from the loaded playlist
                                // match the service.
                                playlist.playbackState = audioService.getState();
                            }

                            // The service plays the freshly loaded object from now on, starting
                            // from position 0.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist back through the manager, so the modes and current index
                    // set above are kept in the file.
                    savePlaylist();

                    // In practice repeats the handover above with the same object, for the case
                    // that the service held no playlist or this activity's previous one.
                    if (reconnectToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // The service may already be paused on this playlist, so the blink is resumed
                    // along with the control refresh.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, for example no file or a file older than the
                // allowed age, so the playlist is built again from the resources.
                expandPlaylist();

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for PLAYLIST_LOADED, without the save: expandPlaylist asks the
                // manager to save after expanding.
                boolean reconnectToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio239631_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    merge_playlist: {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();

                            if (servicePlaylist != null) {
                                Playlist.checkState();

                                if (! servicePlaylist.equals(currentPlaylist)) {
                                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                                        // do not do anything, not even save the playlist
                                        break merge_playlist;
                                    }

                                    // find the service's current track in the expanded playlist
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentIndex = playlist.indexOf(currentTrack);
                                            if (currentIndex == -1) {
                                                currentIndex = playlist.indexOfUri(currentTrack.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentIndex)) {
                                        playlist.setCurrentIndex(currentIndex);
                                    }
                                }

                                playlist.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reconnectToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the spinner started by
                // expandPlaylist does not keep running.
                stopRefreshAnimation();

            } else if (! "com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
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

    /**
     * Takes the service from the binder, then reconciles playlists: a non-empty service playlist
     * that is the same playlist replaces currentPlaylist, and a missing or empty one is replaced
     * by this activity's. Only after that does a pending auto-play request run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null; audioService is then null and every call below is
            // skipped by its null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A non-empty service playlist that is a different playlist is left alone;
                    // this activity then shows its own list while the controls keep showing "No
                    // Track".
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
                        if (samePlaylist) {
                            // use the service's playlist as the current playlist
                            currentPlaylist = servicePlaylist;
                            // Start position 0 and auto-play off are set whenever this activity
                            // hands over or adopts a playlist, before any play request.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                            }
                        }

                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
                    // reset to -1 so a later reconnect does not replay it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }

            // The modes come from the preferences, so the indicators are redrawn on every
            // connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same unwrapping as the audio connection; a null service skips the file setup.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // The cache data file is selected before loadAndMerge brings in the entries from
                // "Audio239631_cache.dat".
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239631_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Track index requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;

    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views.
     */
    private final Handler handler = new Handler();

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    // Runnable to keep track of the current play position
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    // position could not be retrieved at this time
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar, so the callback runs on the main thread and can
                    // set the progress.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected final boolean isActivityEnabled() {
        // Decided by the shared static helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239631_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239631_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflatedView = stub.inflate();
            if (stubInflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button uses this activity as its click listener; onClick tells them apart
        // by view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed to be in the layout; it is used without a null check.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restore track info, if needed
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringTrackInfo also becomes true when a loader was running at save time, because
            // pendingItem was saved then.
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title or status text goes back onto the title line at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a recreation does not replay the request; -1 means no
            // track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        boolean expandingOrLoading = Audio239631_PlaylistManager.isLoadingOrExpanding(this);
        if (! expandingOrLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239631_track_types, R.array.Audio239631_track_files);
            if (playlistExpandable) {
                // load the saved playlist, it is expanded again if it is too old
                refreshPending = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, fits in an int and is widened to
                // long. While track info is shown or restored the age is 0, presumably treated as
                // no age limit by the manager.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0L;
                loadPlaylist(maxAge);
            } else {
                // the playlist is not expandable, create it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239631/playlist_351623_214224_239631";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239631_track_files, R.array.Audio239631_track_titles, R.array.Audio239631_track_descriptions,
                        R.array.Audio239631_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                currentPlaylist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239631_track_types, R.array.Audio239631_track_files);
                // The refresh item is only offered for an expandable playlist.
                refreshPending = playlistExpandable;
            }

            // Keeps the spinner running across a recreation that happens during an expansion.
            if (Audio239631_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE asks applyColors to take its colors from the toolbar theme.
        applyColors(Color.WHITE);
    }

    // Color.WHITE (-1) means: take the colors from the toolbar theme
    private void applyColors(int color) {
        if (color == Color.WHITE) {
            int resID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int resID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            // The secondary color is derived from the active one in the themed context.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resID), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int activeColor) {
        // A white toolbar color leaves the controls' background as it is.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(activeColor);
    }

    private static String eventName() {
        // Gives "audio_event".
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // launch the player service if not running
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
            // arrive later on the main thread.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is null after onStop, so it is created and registered again on every
        // start.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Drawn now with the service reference currently held; onServiceConnected draws again once
        // the binding is done.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio239631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;

                loadPlaylist(maxAge);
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

        // Stores the list scroll position and the playlist's state before the activity may be
        // stopped.
        savePosition();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save or expansion in progress already writes the playlist, so a second save is not
            // sent.
            if (! Audio239631_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens for a completed or a pending bind; both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // Forces updatePlaybackUi and setTrackTitle to look the views up again after the restart.
        seekBar = null;

        // restarted from onServiceConnected when the service is bound again in onStart
        resetBlink();

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the loader and clearing pendingItem keeps a late result from reaching this
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save track info state here
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is shown; otherwise
        // the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist carrying the path, modes and id, then asks the manager
     * service to fill it from the resource arrays and save it to "Audio239631_playlist.json". The
     * result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239631_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239631/playlist_351623_214224_239631";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239631_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239631_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239631_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239631_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239631_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239631_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as click and context menu listener, or
     * gives the existing adapter the current playlist. It then scrolls to the row saved by
     * savePosition and serves a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio239631);
            recycler.setAdapter(adapter);

        } else {
            adapter = recycler.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is read from getPreferences, the activity's own file, not from getPrefs.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // The requested track starts only when the service is stopped, or paused on
                // another playlist; if this playlist is paused or anything is playing, the request
                // is dropped. Both requests are cleared either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! playlistPlaying)) {
                    // nothing of this playlist is playing, start the requested track
                    playTrack(autoPlayTrack);
                }

                playFirstTrack = false;
                autoPlayTrack = -1;

            } else if (playFirstTrack) {
                boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! playlistPlaying)) {
                    // nothing of this playlist is playing, start the first track
                    playTrack(0);
                }

                playFirstTrack = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getString(R.string.Audio239631_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239631");
    }

    /**
     * Makes index current in the playlist, then sends the service's play action with that index.
     * The item is taken from the adapter; without an adapter item or a service only the current
     * index changes.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        Intent intent = null;
        if (item != null) {
            if (audioService != null) {
                // make sure the service plays this activity's playlist
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                startService(intent);

                // need to set this to null so that is it re-synced with the audio service
                titleView = null;

                // If the connection is not up yet, binding with the play intent lets
                // onServiceConnected refresh the controls once it arrives.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Named preferences that keep the shuffle and repeat modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the mode
     * name under "REPEAT_MODE" with a synchronous commit, and shows the message when it is not
     * empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Setting SHUFFLE reshuffles this playlist each time. The service's playlist is shuffled only
     * when its order differs from this one's, or always when there is no currentPlaylist; the mode
     * name is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? ! servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws for a stored name that is not a
     * constant. The playlist and service fallbacks are only reached when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (currentPlaylist != null) {
                repeat = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (currentPlaylist != null) {
                shuffle = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        // Example: when rows 3 to 9 are fully visible, 3 is stored; an empty list gives
        // NO_POSITION, which is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The playback state name and current index are stored with the position only when
                // there is a playlist.
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();

                MenuItem mode = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();

                int modeId = R.id.repeat_mode_off;
                switch (repeat) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem mode = subMenu.findItem(modeId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh: {
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist is shown.
            savePosition();
            expandPlaylist();

            eventName();
            getString(R.string.Audio239631_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239631");

            Analytics.logAction("Audio", "Refresh", null);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share: {
            // Example: with the service playing "Psalm 1" from a remote URI, the text is the
            // listening_to string around "Psalm 1", a space and the URI. Without a track, the
            // playlist's current item is described instead.
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, text);
                }

                // add the address of the current item, if it has one
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else {
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    description = describeItem(currentPlaylist.getCurrentItem());
                }
            }

            if (description.length() == 0) {
                String text = com.dalvitix.dev16.greekaudiobible.TrackNames.getName(this, currentIndex);
                description = getString(R.string.listening_to, text);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
            break;
        }

        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private boolean isCurrentPlaylistPlaying() {
        // the service plays this activity's playlist, so it is safe to control it directly
        boolean playlistPlaying = false;
        if (audioService != null && currentPlaylist != null) {
            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                playlistPlaying = true;
            }
        }
        return playlistPlaying;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(adapterPosition)) {
            AudioItem item = currentPlaylist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int adapterPosition = item.getItemId();

        if (adapterPosition != -1) {
            int groupID = item.getGroupId();

            Intent intent = null;

            switch (groupID) {
            case 1:
                // Sound entries first need the write-settings grant; without it the settings
                // screen is shown first and onActivityResult continues with the storage step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(1, adapterPosition);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(2, adapterPosition);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(3, adapterPosition);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(adapterPosition);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // A description is used as share text when it is not empty; otherwise
                            // a name from TrackNames is wrapped in the listening_to string.
                            if (description.length() == 0) {
                                String text = com.dalvitix.dev16.greekaudiobible.TrackNames.getName(this, currentIndex);
                                description = getString(R.string.listening_to, text);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // track info
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog for the progress dialog reads pendingItem and starts the
                        // matching loader.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: {
                // download the track and play it when the download is done
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(adapterPosition);
                    // Only remote, non-live items can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so it is not matched with
                        // and replaced by another one for this service.
                        int key = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;
                        Intent trackIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        trackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", adapterPosition);
                        trackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            trackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        trackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239631_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                        }

                        // The manager's load intent travels with the play request so the playlist
                        // can be loaded again from its file when the download finishes.
                        Intent loadIntent = Audio239631_PlaylistManager.createLoadIntent(this, "Audio239631_playlist.json");
                        trackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent trackPendingIntent = PendingIntent.getService(this, key, trackIntent, 0);
                        if (trackPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started with an intent carrying the URI and the auto-play request.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, trackPendingIntent);
                            } else {
                                intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", trackPendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio239631_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239631");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14: {
                playTrack(adapterPosition);

                eventName();
                getString(R.string.Audio239631_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239631");
                break;
            }

            case 15: {
                playTrack(adapterPosition);

                eventName();
                getString(R.string.Audio239631_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239631");
                break;
            }

            case 16:
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(adapterPosition)) {
                    // Pause, stop and reset act only when the row is the current track of the
                    // service's playlist; otherwise pause and stop do nothing.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent playbackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playbackIntent);
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent playbackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playbackIntent);
                    }
                }
                break;

            case 18: {
                // reset the saved position of the selected track
                boolean resetSelected = false;
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // For the current track the player seeks to the start and the stored
                        // progress is set to 0; another row only has its stored progress set to 0,
                        // and only while the cache service is bound.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(adapterPosition), 0);
                        }
                        resetSelected = true;

                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(adapterPosition), 0);
                            resetSelected = true;
                        }
                    }

                    // Rows may show the saved progress, so the list is redrawn after a reset.
                    if (resetSelected) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent asks the service to do it.
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted: explain first when
     * the system asks for a rationale, otherwise request at once. When it is granted already, the
     * sound is set immediately and the pending values are cleared.
     */
    private void requestRingtonePermission(int newType, int adapterPosition) {
        pendingPermissionType = newType;
        pendingTrackIndex = adapterPosition;

        int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, the permission is requested from the dialog
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the sound type, so onRequestPermissionsResult
                            // knows which sound to set.
                            ActivityCompat.requestPermissions(Audio239631.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request, so nothing is set later.
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);

            } else {
                // the request code is the sound type
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        newType);
            }

        } else {
            // permission already granted, set the sound now
            switch (newType) {
            case 1:
                setSoundFromTrack(adapterPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSoundFromTrack(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSoundFromTrack(adapterPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // reset the pending info, permission flow is complete
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // reset the pending info, permission flow is complete
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen for this app's write-settings
     * access with request code 50; onActivityResult picks the flow up from there.
     */
    private void requestWriteSettingsPermission(int newType, int adapterPosition) {
        pendingPermissionType = newType;
        pendingTrackIndex = adapterPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the screen for this app only.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 the setting cannot be granted at run time, so writing is assumed to be
        // allowed.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isNewTrackInfo(String html) {
        // A null value is never new; while lastBad7Html is null, any non-null value is.
        return (html != null && ! html.equals(lastBad7Html));
    }

    /**
     * Called with the loaded info. The task references are cleared at once, and the dialog work is
     * posted to the main-thread handler, which removes the progress dialog, fills the track info
     * texts and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty info is compared by reference, so only the very object returned by
                    // ShoutcastInfo.empty() counts as empty.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: title "Radio" and song "News" give "Radio", two line
                            // separators and "News".
                            trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online, 0 as offline.
                        sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineEnd);

                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(lineEnd);

                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(lineEnd);

                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(lineEnd);

                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown track info always starts at the top of its text.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            };

            handler.post(r);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
            // scroll view.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by button or cancel stops onSaveInstanceState
                            // from saving it as shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog d = new ProgressDialog(this);
            dialog = d;
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);

            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling only acts while a loader exists; it stops the loader and clears
                    // pendingItem so no result shows the info dialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Each row's heading, separator line and text are shown only when the text is
            // non-empty, and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                View view = null;

                // set title
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for shoutcast metadata only when isNewTrackInfo accepts
                // their URI; otherwise empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    // live stream, read its shoutcast metadata
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        MetadataTask.LoadListener listener = new Audio239631_TrackLoadListener(this, item);

                        MetadataTask mLoader = new MetadataTask(listener);
                        infoTask = mLoader;
                        mLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    pendingItem = item;

                    MetadataListener listener = new Audio239631_MetadataLoadListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        infoTask = assetLoader;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder: folder "sermons"
                            // and uri "one.mp3" open "sermons/one.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null &&
                                    ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetLoader.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the flow: the task and item are
                            // cleared and an error runnable is posted to the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                Runnable r = new Audio239631_ErrorInfoRunnable(this, item);

                                handler.post(r);
                            }
                        }

                    } else {
                        FileInfoLoader mLoader = new FileInfoLoader(listener);
                        infoTask = mLoader;
                        mLoader.execute(item.uri);
                    }
                }

            } else {
                // Without a pending item the progress dialog is removed on the next handler pass,
                // and a toast says the track info could not be had.
                if (handler != null) {
                    Runnable r = new Audio239631_UnableToGetInfoRunnable(this);
                    handler.post(r);
                }

                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant, the pending request continues to
        // the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            // back from the write settings screen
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

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is taken to have telephony; it is ruled out only
        // when the phone type is PHONE_TYPE_NONE.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setSoundFromTrack(int adapterPosition, int type) {
        // Needs mounted external storage, a valid row and a non-live item; a ringtone also needs
        // telephony. The work itself is done by SetRingtoneService, given the item, the playlist
        // folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(adapterPosition)) {
                    audioItem = currentPlaylist.getItem(adapterPosition);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String sound = getTypeLabel(type);

                        String message = getString(R.string.unable_to_set_live_stream, sound);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String sound = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, sound);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value; it is
     * called with those three types only.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Builds the listening_to text for an item. Without a title the URI is used; with one, album,
     * artist and year follow in brackets, joined by commas. Example: title "T", album "A", no
     * artist, year "Y" give "T (A, Y)", and a remote item adds a space and its URI.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        // create full citation
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            } else {
                description = title;

                boolean hasFile = false;
                boolean hasAuthor = false;
                boolean hasArtist = false;
                String trackAuthor = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackFile = audioItem.year;

                if (trackAuthor != null && trackAuthor.length() > 0) {
                    hasAuthor = true;
                }
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                if (trackFile != null && trackFile.length() > 0) {
                    hasFile = true;
                }

                if (hasAuthor || hasArtist || hasFile) {
                    description += " (";

                    if (hasAuthor) {
                        description += trackAuthor;

                        if (hasArtist) {
                            description += ", " + trackArtist;
                        }
                        if (hasFile) {
                            description += ", " + trackFile;
                        }

                    } else if (hasArtist) {
                        description += trackArtist;

                        if (hasFile) {
                            description += ", " + trackFile;
                        }

                    } else if (hasFile) {
                        description += trackFile;
                    }
                    description += ")";
                }

                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    // make sure the service plays this activity's playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio239631_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239631");
                }

            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewID == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewID == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewID == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Shows the spinner when the menu item exists; otherwise the request is recorded and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // started when the options menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a deferred request, so a menu created later does not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. When the service plays this playlist the controls
     * show its duration, position, title and play state, and progressRunnable runs while it plays;
     * otherwise everything is reset to 0:00 and "No Track".
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is known yet, no text
                    // is recorded, or the recorded text is "No Track", so a status message such as
                    // an error stays.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        // position could not be retrieved at this time
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTime(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. A user drag seeks only while the
                // service plays this playlist, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser &&
                            audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                String title = getString(R.string.no_track);
                setTrackTitle(title);

                resetBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load "Audio239631_playlist.json"; the answer is PLAYLIST_LOADED or, for
     * example when the file is older than maxAgeInMillis, PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.action.LOAD", null, this, Audio239631_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239631_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239631.PlaylistManager.action.SAVE", null, this, Audio239631_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239631_playlist.json");
        Audio239631_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when enabled is true and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayButtons(boolean enabled) {
        boolean show = enabled && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current image with the active color; the other modes reset the
     * shuffle icon and tint it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            switch (mode) {
            case SHUFFLE:
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Off uses the repeat icon in the inactive color; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (mode) {
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up only until it is found, then kept.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The text is recorded in statusText even when no title view exists, so later comparisons and
     * the saved state still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Does nothing when the time view was never looked up; blinkOn keeps its value, so the next
     * blink can start on either phase.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
