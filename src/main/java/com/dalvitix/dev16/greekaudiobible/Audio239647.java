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
 * Besides handling the control buttons through onClick, the activity receives row taps and
 * context-menu requests from PlaylistAdapter, which reports them as list positions that index
 * straight into playlist.
 */
public class Audio239647 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One helper instance is shared by every instance of this activity because the field is
     * static; isActivityEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Ids for the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO starts a metadata loader
     * in onPrepareDialog, and that loader's result later opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Returns the resource array as stored, with no filtering or copying here.
        String[] resources = getResources().getStringArray(R.array.activity_000_classes);
        return resources;
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        // colorize treats 0xFFFFFFFF in either argument as "no colour given": the background is
        // then left alone and the primary colour is taken from the toolbar theme.
        colorize(this, backgroundColor, primaryColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239647_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /*  AUDIO SERVICE AND PLAYLIST MANAGER RECEIVERS */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each broadcast registered in onStart and keeps the control
         * bar and list rows in step with the playback service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback started from another list never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant,
                // so the service must send the exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing means a new track is starting: the title is taken from the
                    // service, the pause button replaces play, and the bar and time reset to zero
                    // before the new duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        setPlayingState(true);
                        resetTitleBlink();
                        break;
                    // Paused starts the blinker, which toggles the current-time label each tick;
                    // Preparing, Playing and Stopped call resetTitleBlink to stop it and show the
                    // label again.
                    case Paused:
                        setPlayingState(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving later looks the
                        // view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingState(false);
                        resetTitleBlink();
                        // The title is blanked only when it shows real text; the no-track
                        // placeholder is left in place so it stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so the adapter can restyle the current and
                // playing item; recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the bar's maximum, which updateControls
                    // sets from getDuration, so it can be applied to the bar unchanged.
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track placeholder. If the service is
                // already stopped and the label shows real text, the label is blanked instead,
                // matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line and replace statusText; a later state or text
                // broadcast overwrites them.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both
     * branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the replies to LOAD and EXPAND intents sent to Audio239647_PlaylistManager, and
     * also its SAVED and ERROR broadcasts; each one carries only an action, and the list itself is
     * read back through getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list shown until now; a service with no list also counts as ours,
                // so it is handed the new one.
                boolean serviceHasOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's saved modes are read first and then written over whatever modes the
                // loaded list carries, so preferences always win over the file.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist lastPlaylist = Audio239647_PlaylistManager.getCurrentPlaylist();

                if (lastPlaylist != null) {
                    // playlist must be assigned before syncWithServicePlaylist, because that
                    // method's equals check compares the service's list against this field.
                    playlist = lastPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the user's current
                    // modes applied.
                    savePlaylist();
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is rebuilt from the resource arrays;
                // the outcome arrives later as PLAYLIST_EXPANDED or as an ERROR with
                // ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // show new playlist
                boolean serviceHasOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as PLAYLIST_LOADED except savePlaylist: expandPlaylist already asked
                // the manager to save after expanding.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist lastPlaylist = Audio239647_PlaylistManager.getCurrentPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh spinner started by expandPlaylist, even if no list came back.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intentionally blank
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant. Only an expand
                // failure needs UI work, stopping the spinner that would otherwise keep running.
                String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
    /*  END: AUDIO SERVICE AND PLAYLIST MANAGER RECEIVERS */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * player service is doing, off the main thread. It walks every item, fixes stale download
     * flags and PLAYING/STREAMING/PAUSED marks, and returns whether anything changed so
     * onPostExecute redraws the list once. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Back-reference read from the worker thread for the playlist, both services and
         * cacheFileExists; if it is null, doInBackground throws.
         */
        Audio239647 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to compare, and the task
            // reports false.
            if (p != null && activity.audioCacheService != null) {
                boolean offlineCachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServiceOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), so no row of this list counts as current.
                    AudioItem serviceCurrentItem = isServiceOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isCurrent = item.isSameAs(serviceCurrentItem);
                        // Is it in the audio cache?
                        if (activity.audioCacheService.isReady(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if (cacheItem.downloaded) {
                                // A downloaded flag survives only if caching is enabled and the
                                // file is on disk. For example, with caching switched off, every
                                // downloaded track is marked not downloaded and changed becomes
                                // true.
                                if (!(offlineCachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks are requested only while auto-download is on, and only
                            // for remote, non-live items, since a live stream has no finite file
                            // to store.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isServiceOurPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status is taken from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused.
                        if (isServiceOurPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                // Neither playing nor paused (for example stopped): the status is
                                // left alone and changed is not set for this item.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the player service there is no current track, so only the
                    // download-flag checks run; consistent items hit continue and do not set
                    // changed.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        // Is it in the audio cache?
                        if (activity.audioCacheService.isReady(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if (cacheItem.downloaded) {
                                if (offlineCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (offlineCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object data) {
            boolean changed = ((Boolean) data).booleanValue();
            // Redraws the list on the main thread only when a record changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /* MISC DATA MEMBERS    */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null exactly while registered, from onStart to onStop; onStart
     * uses null to register each one once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * A single Toast reused by showToast, so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast;
    private ServiceConnection playerConnection;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * is set when bindService is called and is cleared only in onStop; together they keep onStart
     * from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private PlayerType playerType;
    /**
     * Pending ringtone request and track index; -1 in both means none. They are kept across the
     * asynchronous permission dialog and the settings screen, and read back in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * Gate the ringtone, notification, alarm and share entries in the row context menu and their
     * handling in onContextItemSelected; shareMenuEnabled governs the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * The list shown by the adapter. It is also handed to the service and the manager, so changing
     * its index or order affects playback and what gets saved.
     */
    private Playlist playlist;
    private int toolbarBackgroundColor;
    /**
     * Tint colours filled by applyToolbarColors: primary for active icons and text, secondary for
     * shuffle and repeat while they are off.
     */
    private int primaryColor;
    private int secondaryColor;
    private TrackInfoTask trackInfoLoader;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * rotation and compared with the no-track placeholder to decide whether to overwrite the
     * title.
     */
    private String statusText;
    /**
     * Blink phase toggled by titleBlinker; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean titleVisible;
    private final Handler handler; // Handler to UI thread
    private BlinkTimer titleBlinker;
    /**
     * True while the track-info dialog is open; saved in the bundle so a rotated activity knows
     * the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog, saved and restored with the instance state so the
     * reopened dialog shows the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being loaded while the progress dialog is up; it is parcelled into the
     * bundle and its presence after a restore makes onCreate request the playlist with a zero max
     * age.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isTrackInfoChanged; being volatile, a write from another thread becomes
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Whether the list comes from the manager (load/expand) instead of being built from resources;
     * it also controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play requests. autoPlayTrackIndex comes from the launch intent's AutoPlayTrack extra
     * (-1 for none); whichever of onServiceConnected or refreshAdapter runs with both a list and a
     * service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;

    /**
     * The refresh action exists only after onCreateOptionsMenu. startProgressWhenReady remembers a
     * spinner request made before that, and needRefresh decides whether the refresh item is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    private CacheSyncTask cacheSyncTask;

    /**
     * Passed to TrackNames.getName for the share text when no other text could be built.
     */
    int selectedIndex = -1;

    /**
     * Self-rescheduling task that moves the seek bar and time label once a second while the
     * service plays.
     */
    private Runnable progressUpdater;
    /* END: MISC DATA MEMBERS   */

    /* MUSIC CONTROLS */
    private SeekBar seekBar;
    /**
     * View references found lazily by the setters below; trackTitleView and seekBar are nulled in
     * onStop and looked up again on the next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /* END: MUSIC CONTROLS */

    private static String eventName() {
        // Builds "audio_event" from "Audio".toLowerCase() + "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets field defaults and builds the callbacks that capture this instance. The Handler is
     * created on the constructing thread's Looper, which is the main thread for an activity.
     */
    public Audio239647() {
        super();

        toast = null;
        // Starting tint values; applyToolbarColors in onCreate replaces primary and secondary.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        // Default until onStart reads the player type from PodcastPreferences.
        playerType = PlayerType.STREAM;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        progressUpdater = new Runnable() {
            @Override public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        // A position of -1 means the service has none yet; the bar is given that
                        // value while the label shows 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormat.format(currentPosition));
                        }
                        else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }
                        // The chain reposts itself only while playing, so a pause or stop ends it;
                        // updateControls starts it again when playback resumes.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        // Runs when AudioService binds. It adopts or seeds the service's playlist, refreshes
        // controls, and carries out any auto-play that was waiting for the service.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The binder holds a reference to the service that get() may return as null, which
                // is why every later step checks audioService.
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                updateControls();

                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has no tracks, so it is given this list without starting
                    // playback (autoPlay false, start position 0).
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // we need to start the service playing our playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A specific track from the launch intent wins over playing the first track;
                    // both requests are cleared so refreshAdapter does not play again.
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
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The cache service is bound in onStart along with the player service and unbound
                // with it in onStop.
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;
                if (audioCacheService != null) {
                    // The cache service is pointed at the shared audio_cache.dat before this
                    // screen's own cache file is merged into it; the two calls run in that order.
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Audio239647_cache.dat");
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                // Also clears trackInfoLoader on a disconnect.
                trackInfoLoader = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible; resetTitleBlink
        // stops the timer and leaves the label visible.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override public void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
        cacheSyncTask = null;
    }

    private void applyToolbarColors(int colorOrDefault) {
        // 0xFFFFFFFF means "use the theme": the toolbar theme's text colour becomes primary. If
        // the theme attribute is missing, primaryColor keeps its previous value.
        if (colorOrDefault == 0xFFFFFFFF) {
            int primaryTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (primaryTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryTheme));
            }
        }
        else {
            primaryColor = colorOrDefault;
        }
        // Secondary defaults to primary and is then derived from primary through the toolbar theme
        // when one is set.
        secondaryColor = primaryColor;
        int secondaryTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryTheme), primaryColor);
        }

        // Play, pause, previous, next and the time and title labels get the primary tint; SRC_IN
        // recolours the whole icon shape.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary when their mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    private void colorize(Activity activity, int backgroundColor, int colorOrDefault) {
        // A 0xFFFFFFFF background leaves the control bar's current background unchanged.
        if (backgroundColor != 0xFFFFFFFF) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }

        applyToolbarColors(colorOrDefault);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the control bar and list, restores dialog and title state after a rotation, and
        // either starts a playlist load through the manager or builds the list directly; binding
        // and receivers wait until onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239647_activity_title);

        // The control bar is a ViewStub filled with music_controls; if inflate returns null, the
        // stub is hidden instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout rather than
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayingState toggles their visibility; the
        // other buttons are only wired to onClick.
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

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is not null-checked; the audio_main layout must contain the recycler id.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean waitingForMetadata = false;

        // Restores what onSaveInstanceState stored; the keys, including LastBad7Html, must match
        // the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means the progress dialog was open, which later selects a zero max
            // age for the playlist load.
            if (gettingTrackInfoItem != null) {
                waitingForMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, no second request is sent; the running one reports
        // back through PlaylistManagerReceiver.
        boolean isPlaylistLoading = Audio239647_PlaylistManager.isLoading(this);
        if (!isPlaylistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239647_track_types, R.array.Audio239647_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The load accepts a stored list up to 86400000 ms (24 hours) old, but uses 0 when
                // the track-info dialog or its progress dialog is being restored.
                long maxAgeMilliseconds = 0L;
                if (!showingTrackInfo && !waitingForMetadata) {
                    maxAgeMilliseconds = 86400000L;
                }
                requestPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239647/playlist_351623_214224_239647";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio239647_track_files,
                        R.array.Audio239647_track_titles,
                        R.array.Audio239647_track_descriptions,
                        R.array.Audio239647_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                // The class name is the playlist id here and in expandPlaylist, so both builds
                // carry the same id.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                refreshAdapter();
            }
        }
        else {
            // While a load is running, the expandable flag is recomputed only on a fresh start;
            // after a rotation the saved flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239647_track_types, R.array.Audio239647_track_files);
                needRefresh = playlistExpandable;
            }

            // Restarts the spinner if an expand is still running, for example after a rotation.
            if (Audio239647_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Called with the "use theme" value, so the control tints start from the toolbar theme.
        applyToolbarColors(0xFFFFFFFF);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three local receivers; onStop undoes each step, so
        // they are set up again on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor in progress, so a start that follows a bind
        // from playTrack does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and a player type of 0 go with the bind intent.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so onStop unbinds both under the same
            // flags.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // them after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once; if the service is not bound yet, they show the idle
        // state until onServiceConnected calls this again.
        updateControls();
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's list is the same playlist as this one by isSamePlaylist,
        // the test that gates most UI updates.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists need work here. An EXPANDED status means the manager's list is
        // reused by expanding again; SAVED reloads it from the file with a 24-hour max age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio239647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Saves the list's scroll position and the playback index and state before the activity
        // may be stopped.
        savePlaybackState();
        this.configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired, in order: save the list, cancel the cache task, unbind
        // both services, unregister the receivers, drop view references and stop the spinner.
        super.onStop();

        // Saving is skipped while the manager is already saving, so two save requests for the same
        // file are not queued.
        if (playlistExpandable && !Audio239647_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound whenever either flag is set, matching onStart, which binds
        // both together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two are looked up again on next use, so updateControls and setTrackTitle work with
        // the views of a newly set-up screen.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info loader is cancelled so it does not report into a destroyed activity;
        // audioService is dropped and the blink stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        resetTitleBlink();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause clears the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the dialog, title and menu state that onCreate reads back; the key names must
        // stay the same in both.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing and its view exists;
        // otherwise the last stored offset is saved.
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*  PLAYLIST */
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays. The application
        // context is used for the intent, and the result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio239647_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239647/playlist_351623_214224_239647";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager is seeded with an empty list that already has this screen's path, id and
        // current modes before the service starts.
        Audio239647_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239647_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239647_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239647_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239647_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239647_playlist.json");
        // Tells the manager to save the expanded list to Audio239647_playlist.json, so the
        // PLAYLIST_EXPANDED branch does not save it again.
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it, or until
        // onStop.
        startRefreshAnimation();
    }

    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager to load the stored list if it is no older than maxAgeMilliseconds; it
        // replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.LOAD", null, this,
                Audio239647_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239647_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        // The intent carries only the file name; the list itself is passed through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239647.PlaylistManager.action.SAVE", null, this,
                Audio239647_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239647_playlist.json");
        Audio239647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, carrying over the service's current track and state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing is done when either the service or the new list is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers have just assigned the new list to playlist, so this compares the
                // service's list with the new one. If they differ and are not the same playlist,
                // the service keeps its own list and the method returns early.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Example: the index is 3, but item 3 of the service list is not
                    // the playing item; the playing item is then looked up in the new list, first
                    // as an object and then by URI, and if found at 5 the new list's current index
                    // becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);    // try to match by object
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);    // try to match by track filename
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that matches nothing (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so rows and controls show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up with the new list unless the early return was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshAdapter() {
        // Before onCreate has found the list view there is nothing to show the playlist in.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as row-click and context-menu listener;
        // later calls only swap in the current list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    (PlaylistAdapter.ItemClickListener) this,
                    (PlaylistAdapter.ContextMenuListener) this,
                    playlist, R.layout.audio_list_row_audio239647);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped or paused on another list, so a
            // track that is already playing is not interrupted; the request is cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getString(R.string.Audio239647_activity_title);
        // Logs the play event under the Audio category with this screen's name as label.
        Analytics.logEvent("Audio", "Play", "Audio239647");
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves before the checks below, so it changes even if
            // playback cannot start.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter at the same index; without an item or a bound service
        // nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service is given this list and told to start at position 0 without auto-play; the
        // PLAY intent then names the track index to play.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the view reference makes the next updateControls take the title from the
        // service's now-playing text.
        trackTitleView = null;
        // If the service is not bound yet, binding with the same intent means onServiceConnected
        // refreshes the controls; otherwise they are refreshed right away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }
    /*  END: PLAYLIST   */

    /* SHUFFLE AND REPEAT   */
    private SharedPreferences getAudioPrefs() {
        // Shuffle and repeat modes are kept in this shared file, separate from the
        // activity-private preferences that hold the scroll position.
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastText) {
        // The new mode goes to the service, the shown list, the indicator and the preferences in
        // that order; a null or empty toast text shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (showToastText != null && showToastText.length() > 0) {
            showToast(showToastText);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String showToastText) {
        // Shuffling reorders the shown list at once; switching to SEQUENTIAL only changes the mode
        // and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = playlistMode;
            // The service's list is reshuffled only when its order differs from the shown list,
            // for example when it is a separate copy. If it already has the same order, such as
            // the same instance just shuffled, it is not shuffled twice.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (showToastText != null && showToastText.length() > 0) {
            showToast(showToastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name is turned back into an enum, with OFF as the default when none is
            // stored; an unknown stored name makes valueOf throw. The fallbacks below are used
            // only when there is no preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same as getRepeatMode, with SEQUENTIAL as the default stored name.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }
    /* END: SHUFFLE AND REPEAT  */

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0 so
            // refreshAdapter scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved only when a list
                        // exists; the scroll position is saved regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*  Activity menu    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar when enabled and removed otherwise; the
        // refresh item is kept only when needRefresh is set, which happens for manager-backed
        // lists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat radio items from the stored modes each time the menu opens;
        // any shuffle mode other than SEQUENTIAL checks the "on" item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                int checkedItemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkedItem = shuffleSubMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                // OFF and any other value fall through to the default, the repeat-off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the no-current-track message and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expand so refreshAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio239647_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239647");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;

            // The repeat items take effect only when a list exists; otherwise handled stays false
            // and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;

            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                // calculate the share text here
                String shareText = "";
                // The share text comes from the service's now-playing title, skipping the
                // placeholder, plus the URI for remote items; without a service track it is built
                // from this list's current item by getListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                // When both sources give nothing, the text is built from TrackNames.getName with
                // selectedIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                // Stopping is done by a STOP intent to the service; the screen updates when the
                // Stopped broadcast arrives.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry's group id encodes the action and its item id is the track index, which
        // onContextItemSelected reads back; a header is set only for a valid index.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry, handled in onContextItemSelected by showing the
                // progress dialog.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so a device that reports no phone type
            // never offers it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings needs the user's grant; older releases allow it
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id carries the track index; -1 is passed straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings access
                // is checked first, and the storage check follows, directly or after the settings
                // screen returns through onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            ensureWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                        else {
                            ensureStoragePermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            ensureWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                        else {
                            ensureStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            ensureWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                        }
                        else {
                            ensureStoragePermission(REQUEST_ALARM, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                // Group 11 downloads a remote, non-live track and plays it when done. A PLAY
                // intent naming the track, playlist id, manager prefix and title is wrapped in a
                // PendingIntent for the cache service to fire.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // IdGenerator.next gives each PendingIntent its own request code, so
                            // requests that differ only in extras are not merged into one existing
                            // PendingIntent.
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            int playerType = 0;
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", playerType);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239647_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                            }
                            // A pending LOAD intent for the playlist file goes along with the play
                            // intent.
                            Intent loadIntent = Audio239647_PlaylistManager.createLoadIntent(this, "Audio239647_playlist.json");
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 creates a new PendingIntent or returns an existing equal
                            // one; a null result shows the unable-to-start message.
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // If the cache service is not bound, the download is started
                                    // through its DOWNLOAD action with auto-play and the pending
                                    // play intent as extras.
                                    Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getString(R.string.Audio239647_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239647");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Group 12 queues a download without playing, for remote non-live items only,
                // through the bound service or its DOWNLOAD action.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both play the chosen track and log the play event.
                case 14:
                    playTrack(trackIndex);
                    eventName();
                    getString(R.string.Audio239647_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239647");
                    result = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    eventName();
                    getString(R.string.Audio239647_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239647");
                    result = true;
                    break;
                // Groups 16 and 17 pause or stop only when the chosen track is the current one of
                // the list the service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // reset the track's saved position
                    if (audioService != null && playlist != null) {
                        // For the track being played, the service seeks to 0 and the cache's saved
                        // progress is cleared; for any other track only the cache progress is
                        // cleared, which needs the cache service.
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean didSetPosition = false;
                        if (isPlayingTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            didSetPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            didSetPosition = true;
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (didSetPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Group 19 deletes the cached file, through the bound service or its DELETE
                // action.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 are used both with requestPermissions and as the pending ringtone
     * request; they share values with context-menu groups 1 to 3.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Values passed as RINGTONE_TYPE to SetRingtoneService; getRingtoneTypeName accepts only these
     * three.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private void ensureStoragePermission(int specificRequestCode, int trackIndex) {
        // The request and track index are kept before any dialog, because the permission answer
        // arrives later in a separate callback.
        permissionRequestCode = specificRequestCode;
        permissionTrackIndex = trackIndex;
        // Without write-storage permission the flow either explains first (when Android reports a
        // rationale should be shown) or requests directly; with permission it sets the sound at
        // once and clears the pending request.
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Don't have permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the permission then request it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // still holds the value stored above unless another request
                                // replaced it.
                                ActivityCompat.requestPermissions(Audio239647.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, ignore
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                // Cancelling the dialog or pressing its negative button clears the pending
                // request, so a later onActivityResult does not resume it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else {
                // Request permission.  No need to explain.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        specificRequestCode);
            }
        }
        else {
            // Already have permission, carry out the task.
            switch (specificRequestCode) {
                // The request code picks the sound type: 1 ringtone, 2 notification, 3 alarm (type
                // 4).
                case REQUEST_RINGTONE:
                    setRingtoneFromItem(trackIndex, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneFromItem(trackIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_MANAGE_WRITE_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the three ringtone codes are handled here, using the track index stored earlier;
        // the pending request is cleared afterward whether or not permission was granted.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void ensureWriteSettingsPermission(int specificRequestCode, int trackIndex) {
        // A dialog is always shown first; the positive button opens the system write-settings
        // screen for this package, and the answer comes back in onActivityResult.
        permissionRequestCode = specificRequestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        // Started for result with code 50, so onActivityResult can check
                        // canWriteSettings and continue to the storage step.
                        startActivityForResult(manageIntent, REQUEST_SETTINGS_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, ignore
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called with the result of a metadata loader; the loader references are cleared first so
        // a cancelled dialog no longer touches them.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the main thread through handler, so this method can be
            // called from a loader's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Without stream info, or with ShoutcastInfo.empty(), the dialog shows only
                    // the item title and no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String p = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The song title follows the item title after a blank line, using the
                            // platform line separator; with no song title only the item title is
                            // shown.
                            trackInfoTitle = item.title + p + p + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The status line says online for any nonzero status, followed by listener
                        // counts, peak, maximum and bitrate on separate lines.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + p +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + p +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + p +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + p +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked for every result here, so onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll resets to the top for new info; a restored offset applies only
                    // after rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Logs Valid or Invalid 7.html depending on whether the URI differs from
                    // lastBadHtml.
                    if (isTrackInfoChanged(item.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isTrackInfoChanged(String filepath) {
        // True for any non-null path that differs from lastBadHtml; a null path counts as
        // unchanged.
        boolean result = (filepath != null && !filepath.equals(lastBadHtml));
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the item; without a
                // running task the dialog is just dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The info view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later rotation
                                // does not restore a closed dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, copies the saved fields into the view, hiding each section's
        // heading, divider and text when its value is empty. For the progress dialog, starts the
        // loader.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title message rather than a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows all three views when it has text and hides all three
                // otherwise, so no empty heading is left behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view is laid out; it is
                            // restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Opening the progress dialog starts the matching loader. Live streams use MetadataTask,
            // assets use AssetInfoTask, and other files use FileInfoLoader. A station's status goes
            // to showTrackInfo; a file's tags fill the dialog through the tag listener.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // The stream's metadata is fetched only for a URI that isn't lastBadHtml;
                    // otherwise the dialog opens with the title alone.
                    if (isTrackInfoChanged(item.uri)) {
                        final AudioItem gettingItem = item;
                        gettingTrackInfoItem = gettingItem;
                        MetadataTask.LoadListener listener = new Audio239647_DownloadTrackInfoListener(this, gettingItem);

                        MetadataTask downloader = new MetadataTask(listener);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;

                    final AudioItem gettingItem = item;
                    MetadataListener listener = new Audio239647_MetadataTrackInfoListener(this, gettingItem);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set,
                            // e.g. folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio239647_TrackInfoErrorRunnable(this, gettingItem));
                            }
                        }
                    }
                    else {
                        // Other items are loaded by FileInfoLoader from their URI.
                        FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
                        trackInfoTask = fileInfoLoader;
                        fileInfoLoader.execute(item.uri);
                    }
                }
            }
            else {
                // A missing item, for example after a restore without one, posts the
                // unable-to-get-info runnable and logs the error.
                if (handler != null) {
                    handler.post(new Audio239647_UnableToGetInfoRunnable(this));
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues a ringtone request after the write-settings screen: granted access moves on to
        // the storage step if a request is pending, denied access drops it.
        if (requestCode == REQUEST_SETTINGS_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFromItem(int index, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid item, not a live
        // stream, and telephony for ringtones; the first failure shows a message and nothing is
        // sent.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                        .show();
            }
            else if (!hasTelephony() && type == TYPE_RINGTONE) {
                Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                        .show();
            }
            else {
                // The item, the playlist folder and the type go to SetRingtoneService, which
                // replies with broadcasts that SetRingtoneReceiver gets.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any value other than the three TYPE constants throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String getListeningText(AudioItem item) {
        // Builds share text from the item's title and tags, adding the URI for remote items; an
        // item without a title falls back to its URI.
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Present tags go in parentheses, comma-separated, in artist, album, year order.
                // Example: title "Track 1", artist "A" and year "2001" with no album give "Track 1
                // (A, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    listening = title + " (";
                    if (haveArtist) {
                        listening += artist;
                        if (haveAlbum) {
                            listening += ", " + album;
                        }
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        listening += album;
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                else {
                    listening = title;
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    listening = item.uri;
                }
            }
        }
        // Every result, even an empty one, is wrapped in the listening_to format string.
        listening = getString(R.string.listening_to, listening);
        return listening;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play gives the service this list and the list's current index (0 without a list)
                // with player type 0, so playback resumes at the highlighted track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio239647_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239647");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // shown list's cursor moves and the rows are redrawn, with no playback.
                boolean playingOurList = isPlayingPlaylist();
                if (playingOurList) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                boolean playingOurList = isPlayingPlaylist();
                if (playingOurList) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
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

    /* PROGRESS ANIMATION   */
    private void startRefreshAnimation() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu starts the
        // spinner once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears any remembered request, so a later menu creation does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /* END: PROGRESS ANIMATION  */

    private void updateControls() {
        // The seek bar is looked up each time because onStop nulls it; without the bar nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingOurList = audioService != null && isPlayingPlaylist();

            // When the service is not playing this list, the controls reset to the idle state with
            // the no-track title and the rows are redrawn.
            if (!playingOurList) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayingState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else {
                seekBar.setEnabled(true);
            }

            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, in the same unit as the positions that
                // POSITION_CHANGED and progressUpdater apply.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the view was reset, no text is
                // kept, or the placeholder is shown, so an error or status message is not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known and shows as 0:00; the same applies to a
                // duration of -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress updates while playing; progressUpdater
                    // stops rescheduling when playback ends.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the time
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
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
            setPlayingState(audioService.isPlaying());
        }
    }

    private void setPlayingState(boolean playing) {
        // Shows pause only when playing and the service plays this list; otherwise play shows, so
        // exactly one of the two buttons is visible.
        boolean toSetPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toSetPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (toSetPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playlistMode) {
                // SEQUENTIAL and any unknown mode restore the shuffle icon with the secondary
                // tint; SHUFFLE only switches it to the primary tint.
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
                // icon, told apart only by secondary or primary tint.
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; the Toast is made once and then reused with new
        // text.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // The view is found on first use and cached; while it cannot be found the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later checks and the saved
        // instance state still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetTitleBlink() {
        // Stops the blink and forces the time label visible, so a pause that ends mid-blink does
        // not leave it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String path) {
        // True only when the cache service is bound, the name is non-empty, and the path the
        // service resolves for it exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }
}
