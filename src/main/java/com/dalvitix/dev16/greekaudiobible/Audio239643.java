/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of player controls. Playback is
 * delegated to a bound AudioService, and downloads to a bound AudioCacheService. Both services are
 * bound in onStart and unbound in onStop, together with three local broadcast receivers that feed
 * service state, playlist-manager results and ringtone outcomes back into the UI. The playlist is
 * built in one of two ways: directly from resource arrays, or through Audio239643_PlaylistManager,
 * which loads, expands and saves a JSON file and answers with broadcasts. Shuffle and repeat modes
 * are stored in shared preferences and copied into both the local and the service playlist.
 * Context-menu actions cover sharing, a track-info dialog, cache operations and setting a track as
 * a ringtone after a write-settings and then a storage permission step.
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
 * Acts as the click listener, item-click listener and context-menu listener all at once.
 * refreshPlaylistView passes this same instance to PlaylistAdapter in all three roles.
 */
public class Audio239643 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * TRACK_INFO_TASK_DIALOG is the progress dialog shown while metadata loads, and
     * TRACK_INFO_DIALOG shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_TASK_DIALOG = 3;

    /**
     * Request codes 1 to 3 also act as the ringtone-kind selector: ensureStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must stay
     * distinct from 1 to 3 so that the two callbacks cannot confuse each other's requests.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Background colour of the music-controls bar; only applyColors sets it, and only when it
     * receives a real accent colour.
     */
    private int musicControlsColor;
    private TrackInfoTask cacheHelper;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SyncCacheTask syncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The text shown in the track-info dialog sections. These values are saved in
     * onSaveInstanceState and read back in onCreate, so a recreated activity can redraw the dialog
     * without fetching the data again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose information is being fetched. Context-menu group 6 sets it, onPrepareDialog
     * consumes it, and showTrackInfo clears it. If it is present in restored state, onCreate
     * treats a fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The background loader currently running. It is cancelled when the progress dialog is
     * cancelled and again in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Stream URL that isNewTrackUrl compares against. A match sends the dialog straight to a
     * bare-title result and logs the lookup as invalid. The volatile modifier makes a write on any
     * thread visible to main-thread reads.
     */
    volatile String lastInvalidTrackUrl;
    /**
     * Ringtone request kind and track index, kept across the permission dialog and the trip to the
     * settings screen. A value of -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * across recreation, and is compared with the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * True when the resource arrays describe tracks that must be expanded by the playlist manager.
     * It selects the file-load path in onCreate and onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once the service is connected or the list is
     * refreshed; it is reset after use.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh item in the options menu. refreshing records that the spinner
     * was requested before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefresh;
    private boolean refreshing;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Starting tints for the controls; applyThemeColors replaces both as soon as onCreate runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    /**
     * bindRequested stops onStart from binding a second time before onServiceConnected has
     * arrived. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The result may be null, and every
            // use of audioService below checks for that.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Redraws the controls now that the service's state can be read.
            updatePlayerControls();
            // If the service is paused on this same playlist, the blinking current-time display is
            // stopped.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.stop();
            }

            // Reconciles the two playlists. If the service has none, or an empty one, it receives
            // ours. If it already holds the same list, the activity and adapter adopt the
            // service's instance, so the current index and playback state are shared objects.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An AutoPlayTrack index from the launch intent wins and is consumed once.
                // Otherwise a pending auto-play starts track 0. Both flags are cleared so a later
                // reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are read from the stored preferences, not from either playlist.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is reachable, it is pointed at the shared cache file and this
            // activity's own cache file is merged into it.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239643_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHelper is dropped together with the binding.
            cacheHelper = null;
        }
    };
    private boolean retainingInstance;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    int currentTrackIndex = -1;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink.
     * The flag toggles only while the view exists.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;
    private final Handler mainHandler = new Handler();
    /**
     * Copies the service position into the seek bar and the time label, then reschedules itself
     * every 1000 ms while the service reports playing. When playback stops, the chain ends after
     * one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int timeNow = audioService.getPosition();
                // A position of -1 means no position is available, and the label then shows 0:00.
                if (timeNow != -1) {
                    seekBar.setProgress(timeNow);
                    setCurrentTime(TimeFormat.format(timeNow));
                } else {
                    seekBar.setProgress(timeNow);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Track index from the launch intent's AutoPlayTrack extra. A value of -1 means none; it is
     * cleared once played.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Static, so it is shared by every instance of this activity in the process.
     */
    private static boolean autoPlayEnabled = true;

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Worked value: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239643_activity_title);
    }

    /**
     * One helper shared statically by all instances. isActivityEnabled queries it with the key
     * "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager must exist before onStart registers receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239643_activity_title);

        // Inflates the music-controls layout into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout, which applyColors later looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisible toggles them
        // on every state change. Each button found gets this activity as its click handler.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // There is no null check here, so the layout must contain the recycler. setHasFixedSize
        // tells RecyclerView that content changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveTrackInfo = false;
        // Restores state after recreation. haveTrackInfo becomes true if the dialog was open or a
        // fetch was pending, and that later forces a fresh playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                haveTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back into the controls bar immediately.
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores the spinner and refresh-menu flags, so onCreateOptionsMenu can rebuild the
            // menu as it was.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch and not on recreation, so a rotation does not restart
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Builds the playlist only when the manager is not already busy. Otherwise its broadcast
        // will deliver the result.
        if (!Audio239643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239643_track_types,
                    R.array.Audio239643_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours. The value is sent to the manager as MAX_AGE_MILLISECS,
                // and 0 is sent instead when track info was on screen. needRefresh is set so the
                // refresh menu item appears.
                long maxAge = 86400000L;
                needRefresh = true;
                if (showingTrackInfo || haveTrackInfo)
                    maxAge = 0;
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable case: builds the playlist synchronously from four resource
                // arrays, tags it with the stored modes and this class's name as id, and shows it
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239643/playlist_351623_214224_239643";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio239643_track_files,
                        R.array.Audio239643_track_titles,
                        R.array.Audio239643_track_descriptions,
                        R.array.Audio239643_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the expandable check runs only on first creation; after
            // recreation the restored flags stand. The spinner is resumed if an expansion is in
            // flight.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239643_track_types,
                        R.array.Audio239643_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio239643_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Chooses the active colour, either from the toolbar theme's text colour (when the argument is
     * -1) or from the argument itself. It derives the inactive colour from the active one and
     * tints the controls: the active colour goes on play, pause, prev, next and the text, and the
     * inactive colour on the shuffle and repeat indicators. If the theme attribute resolves to 0,
     * the earlier colours remain.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int primaryTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (primaryTheme != 0) {
                Context activeTheme = ThemeUtils.getThemedContext(this, primaryTheme);
                activeColor = ThemeUtils.getTextColor(activeTheme);
            }
        } else {
            activeColor = accentColor;
        }
        // Defaults the inactive colour to the active one, in case no toolbar theme is found.
        inactiveColor = activeColor;
        int primaryTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (primaryTheme != 0) {
            Context activeTheme = ThemeUtils.getThemedContext(this, primaryTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(activeTheme, activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected final void applyColors(int accentColor, int primaryColor) {
        if (accentColor != -1) {
            musicControlsColor = accentColor;
            LinearLayout shadowLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (shadowLayout != null)
                shadowLayout.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a change made in preferences takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds both services at most once per start and stop cycle. onStop unbinds the two
        // together, which depends on their being bound together here.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // Extra PLAYER_TYPE 0 accompanies the START action.
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. Each is created only if onStop has cleared the previous one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date even before the service connection arrives.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, ads are refreshed and the list is reconciled with the
        // manager's status: an EXPANDED status triggers a new expansion, and a SAVED status
        // reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio239643_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Saves the list scroll position and playback index before the activity may be stopped or
        // destroyed.
        saveListState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance, so it is true only
        // while a configuration change is retaining state.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current playlist unless the manager is already saving or expanding, so a write
        // already running is not overlapped.
        if (playlistExpandable && !Audio239643_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if (syncTask != null) {
            // Interrupts any cache synchronisation still running in the background.
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds both services and resets the flags, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these view references makes updatePlayerControls and setTrackTitle look them up
        // again. A null trackTitleView also lets the title be rewritten from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshing, so the saved state does not restart it.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch, drops the pending item and the service reference, and stops
        // the blinker so its runnable does not outlive the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when one exists. Its presence on restore is what tells
        // onCreate that a fetch was under way.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastInvalidTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is shown. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner-request flag is stored under the key StartProgressWhenActionReady.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager an empty playlist that carries the path, modes and id. It then sends the
     * EXPAND action with the four resource array ids and the JSON file name, asking the manager to
     * save after expanding. The spinner runs until PLAYLIST_EXPANDED or an expansion ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239643_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239643/playlist_351623_214224_239643";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239643_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239643_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239643_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239643_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239643_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239643_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the listIndex that saveListState stored and finally handles pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio239643);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from the activity's own preferences file, which saveListState
            // writes; 0 is used when it is absent.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Auto-play needs both a playlist and a connected service; otherwise the flags stay set
        // for onServiceConnected.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on a different playlist. Worked
            // case: when the service is paused on this same list, nothing starts and the pause is
            // kept, but the request is still discarded.
            if (audioService.isStopped() ||
                ((audioService.isPaused() && !samePlaylist)))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                ((audioService.isPaused() && !samePlaylist)))
                playTrack(0);
        } else {
            return;
        }
        // Reached only after one of the two auto-play branches, so the pending flag is consumed
        // either way.
        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio239643_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239643");
    }

    /**
     * Moves the local current index, then looks up the item through the adapter. Only when both
     * the item and the service exist does it hand the service this playlist and start the play
     * action for that index. Clearing trackTitleView lets updatePlayerControls write the new
     * now-playing title.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio239643.this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and
            // onServiceConnected redraws the controls. Otherwise they are redrawn at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        intent,
                        serviceConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes. It is separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, then saves its enum
     * name with a synchronous commit. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Applies a shuffle mode to the local playlist and the service playlist. The service copy is
     * reshuffled only when no local playlist exists or its order differs from the local one, so a
     * shared instance that was just shuffled is not shuffled a second time. The mode is saved and
     * an optional toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
        // for a stored string that is not a constant name. The fallback chain (playlist, then
        // service, then OFF) applies only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default and as the last fallback.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        return playlistMode;
    }

    private void saveListState() {
        if (layoutManager == null)
            return;
        // Uses the first fully visible row. NO_POSITION (-1), returned when no row is fully
        // visible, is stored as 0 so the restore call gets a valid index.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The playback state name and current index are saved only when a playlist exists.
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
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon when enabled; otherwise it is
        // removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that can be refreshed. If a spinner was requested
        // before the menu was built, it starts now that the item can be found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu helper rather than
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode: SEQUENTIAL maps to off,
        // and anything else to on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int menuItemID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(menuItemID);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Maps the stored repeat mode to a submenu id; OFF and any other value check the
                // off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemID;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(menuItemID);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The shuffle cases leave result false, so the item is also passed on to the base
            // handler.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes apply only with a playlist present. Without one, the item falls
            // through to the base handler.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track message.
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                result = true;
                String intentText = "";
                String nowPlaying = "";
                // Share text comes from the service's now-playing text, unless that is empty or
                // the no_track placeholder. The URI is appended for remote items. Without a
                // service track, the local current item is used; if both are empty, the name
                // TrackNames gives for currentTrackIndex is used.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        intentText = nowPlaying;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (intentText.length() > 0)
                            intentText = intentText + " ";
                        intentText = intentText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getListeningToText(playlist.getCurrentItem());
                    intentText = nowPlaying;
                }
                if (intentText.length() == 0)
                    intentText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                result = true;
                saveListState();
                // Saves the scroll position first, so refreshPlaylistView can return to it when
                // the expanded list arrives.
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239643_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239643");
                Analytics.logAction("Audio", "Refresh", null);
                break;
            case R.id.stop:
                result = true;
                // Stop is sent as a service intent; the service's STATE_CHANGED broadcast then
                // updates the UI.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio239643.this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        // Unhandled or false results go to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service exists, a playlist exists, and the service holds that same
        // playlist. Most controls use this to decide whether service state applies to this screen.
        return (audioService != null && playlist != null) ?
               playlist.isSamePlaylist(audioService.getPlaylist()) :
               false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu cMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            String trackTitle;
            if (item != null) {
                trackTitle = item.title;
                cMenu.setHeaderTitle(trackTitle);
                cMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                cMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                cMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                cMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                cMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                cMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index was stored as the menu item id; -1 means the item did not come from this
        // menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: //set ringtone
                // Ringtone, notification and alarm all use the same chain. Write-settings access
                // is checked first, through the settings screen and onActivityResult; storage
                // permission comes next, and only then is setAsRingtone called.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_WRITE_RINGTONE_PERMISSION, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;
            case 2: //set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;
            case 3: //set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_WRITE_ALARM_PERMISSION, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, trackIndex);
                    }
                }
                break;
            case 4: //share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String intentText = getListeningToText(audioItem);
                            if (intentText.length() == 0)
                                intentText = getString(R.string.listening_to,
                                        TrackNames.getName(this, currentTrackIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog. onPrepareDialog starts the actual
                // fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_TASK_DIALOG);
                    }
                }
                break;
            case 11:
                // Download-then-play for tracks with a source that are not live streams. A PLAY
                // intent for AudioService, carrying index, playlist id, manager prefix, title and
                // a PendingIntent that reloads the JSON playlist, is wrapped in a PendingIntent.
                // That goes to the cache service directly when bound, or otherwise through a
                // DOWNLOAD intent with AUTOPLAY set.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.hasSource() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next(), so this PendingIntent and
                        // the playlist load PendingIntent do not replace each other.
                        int playRequest = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239643_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio239643_PlaylistManager.createLoadIntent(this, "Audio239643_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 with a fresh request code, so this PendingIntent does not match
                        // an existing one with another code.
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequest, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio239643_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239643");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues a download with no auto-play, through the bound service or a DOWNLOAD
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.hasSource() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio239643_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239643");
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio239643_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239643");
                break;
            case 16:
                // Pause applies only if the service is playing this list and the index is valid.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio239643.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio239643.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewinds to the start. If the service is on this list, it seeks to 0 and also
                // resets the cached progress. Otherwise only the cached progress for the URI is
                // reset, which needs the cache service. Rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean validTrack;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        validTrack = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            validTrack = true;
                        } else {
                            validTrack = false;
                        }
                    }
                    if (validTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Records the request first, so the dialog callbacks and onRequestPermissionsResult can finish
     * it. If storage permission is missing, a rationale dialog or a direct request is used, with
     * ringtoneType as the request code. If permission is granted, the track is set at once and the
     * pending values are cleared.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239643.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
        } else {
            switch (ringtoneType) {
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one callback, which tells them apart by the which argument. Back or
        // an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                // Only one permission is requested, so results[0] is its outcome. An empty results
                // array means the request was interrupted and is treated as denied.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Pending values are cleared after every result, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    private void ensureWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Opens the system screen that lets this package modify system settings, with result code
        // 50. onActivityResult then checks the permission again, since the screen returns no
        // useful result code.
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate write-settings permission, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
               Settings.System.canWrite(this) :
               true;
    }

    /**
     * Called by the info-loading listeners. The UI work is posted to the main handler, so it runs
     * on the main thread whichever thread calls it. Task and pending item are cleared at once, so
     * a cancel racing with completion finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_TASK_DIALOG);
                    // With null or the shared empty metadata instance, which is compared by
                    // identity, only the item title is shown. Otherwise the song title follows
                    // after a blank line, and the stream-status field lists online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + eol +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Logged as valid unless the URL matches the last recorded invalid one.
                    if (isNewTrackUrl(audioItem.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackUrl(String url) {
        // A null URL counts as not new.
        return (url != null) && (!url.equals(lastInvalidTrackUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so that onPrepareDialog can fill it. OK and
                // cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case TRACK_INFO_TASK_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next showDialog call builds a fresh one. The dialog is created as indeterminate.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_TASK_DIALOG);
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
        // Fills each section. A header, rule and text are shown only when the value is non-empty,
        // and are set to GONE otherwise. A missing title shows track_has_no_title.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title.setText(trackInfoTitle);
                else
                    title.setText(getString(R.string.track_has_no_title));
            }
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View settingsHeader = trackInfoView.findViewById(R.id.description_heading);
            View settingsLine = trackInfoView.findViewById(R.id.description_line);
            TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (settingsHeader != null)
                    settingsHeader.setVisibility(View.VISIBLE);
                if (settingsLine != null)
                    settingsLine.setVisibility(View.VISIBLE);
                if (descrText != null) {
                    descrText.setText(trackInfoDescription);
                    descrText.setVisibility(View.VISIBLE);
                    // The scroll is restored through post, so it runs after the ScrollView has
                    // laid out its new content; scrolling earlier would be clamped to the old
                    // height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (settingsHeader != null)
                    settingsHeader.setVisibility(View.GONE);
                if (settingsLine != null)
                    settingsLine.setVisibility(View.GONE);
                if (descrText != null)
                    descrText.setVisibility(View.GONE);
            }
        } else if (id == TRACK_INFO_TASK_DIALOG) {
            // Starts the right loader for the pending item and records it in trackInfoTask so it
            // can be cancelled. Live streams use MetadataTask on the URL, assets use AssetInfoTask
            // on an asset file descriptor, and anything else uses FileInfoLoader on the URI.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream URL whose status page already failed to load skips the network and
                    // shows the bare title.
                    if (isNewTrackUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Audio239643_DownloadTrackInfoListener listener = new Audio239643_DownloadTrackInfoListener(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    Audio239643_MetadataTrackInfoListener listener = new Audio239643_MetadataTrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets are looked up under the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                                url = audioFolder + "/" + url;
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Audio239643_TrackInfoErrorRunnable(this, audioItem));
                        }
                    } else {
                        FileInfoLoader task = new FileInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, a generic unable-to-get-info runnable is posted and the
                // event is logged.
                if (mainHandler != null)
                    mainHandler.post(new Audio239643_UnableToGetInfoRunnable(this));
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the settings screen: if writing is now allowed and a request is still
        // pending, the flow moves on to the storage permission step. Otherwise the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService() {
        // Reports a phone service when no TelephonyManager is returned or the phone type is
        // anything other than PHONE_TYPE_NONE.
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams and, on devices
     * without a phone service, ringtones are refused with a toast. Otherwise the item, folder and
     * type are handed to SetRingtoneService, which reports back through broadcasts.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds share text as the title followed by the non-empty album, artist and year in brackets,
     * separated by commas, plus the URI for remote items. Example: title "Song", album "A", artist
     * "B", no year, local item gives "Song (A, B)". A missing title falls back to the URI. The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String getListeningToText(AudioItem audioItem) {
        String intentText = "";
        if (audioItem != null) {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                intentText = nowPlaying;
                if (audioItem.isRemote()) {
                    if (intentText.length() > 0)
                        intentText = intentText + " ";
                    intentText = intentText + audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    intentText = audioItem.uri;
            }
        }
        intentText = getString(R.string.listening_to, intentText);
        return intentText;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the service this playlist and plays the current index; with no playlist,
        // index 0 is used.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio239643.this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio239643_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239643");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio239643.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio239643.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service is playing this list, prev and next are sent to it. Otherwise only
            // the local current index moves and the rows are redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio239643.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio239643.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded as the spinner. Otherwise refreshing
     * is set, so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the spinner if present and clears the pending request in every case.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Resets the bar to an idle display when there is no service or the service is on another
        // list, then redraws the rows.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The seek bar range is the track duration, so progress values are positions on the
            // same scale.
            seekBar.setMax(audioService.getDuration());
            // The title is rewritten from the service only when the view reference was cleared,
            // nothing was shown yet, or the placeholder is showing. This leaves error or status
            // text from broadcasts in place.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int timeNow = audioService.getPosition();
            if (timeNow != -1) {
                seekBar.setProgress(timeNow);
                setCurrentTime(TimeFormat.format(timeNow));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int timeTotal = audioService.getDuration();
            if (timeTotal != -1)
                setTotalTime(TimeFormat.format(timeTotal));
            else
                setTotalTime("0:00");
            // Starts the once-a-second progress chain while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the service, and only while it is playing this list.
                // Programmatic updates from progressUpdater report fromUser false, so they do not
                // loop back into a seek.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });

        // Shows pause or play to match the current playing state.
        setPlayPauseVisible(audioService.isPlaying());
    }

    private void loadPlaylistFile(long maxAgeMilliseconds) {
        // Asks the manager to load the JSON playlist, allowing a file no older than the given age.
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.action.LOAD", null,
                this, Audio239643_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239643_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.action.SAVE", null,
                this, Audio239643_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239643_playlist.json");
        // The playlist to save is handed over through the manager's static current-playlist slot
        // before the SAVE intent is sent.
        Audio239643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button appears only when playing and the service holds this list; exactly one
        // of the two buttons is visible.
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and tints it with the active colour.
                // SEQUENTIAL and anything else restore the shuffle drawable with the inactive
                // tint.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // Repeat-one uses its own drawable. All-tracks and off share the plain repeat
                // drawable and differ only in tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // One Toast instance is reused, with its text replaced on each call; empty messages are
        // ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved even if the controls are not
        // inflated.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void resetTitleBlink() {
        // Starts the blinker and makes the time visible. This does nothing until setCurrentTime
        // has looked up currentTimeView.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String file) {
        // False for an unbound cache service or an empty name; otherwise checks whether the file
        // exists at the path the cache service maps the name to.
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getPath(file)).exists();
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist. It makes each item's cache record agree with the files on
     * disk and with the item the service is playing, and returns true if any record changed so
     * that onPostExecute redraws the rows. The activity field must be set before execute.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio239643 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // If the service is on another playlist, it is compared against an empty item,
                    // so no row matches the service's current track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    playlistChanged = false;
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String itemUrl = item.uri;
                        boolean itemMatches = item.isSameAs(serviceItem);
                        if (activity.cacheService.isReady(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            // A record marked downloaded whose file is missing, or whose caching
                            // is disabled, is demoted. A record in DOWNLOADED state without the
                            // flag gets the flag if the file exists, or is reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items with a source that are not live
                            // streams are requested now.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.hasSource() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !itemMatches) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // The service's current row gets STREAMING, PLAYING or PAUSED to match the
                        // service. Any other state skips it without counting a change.
                        if (samePlaylist && itemMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and state are reconciled;
                    // unchanged rows continue without setting the change flag.
                    playlistChanged = false;
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String itemUrl = item.uri;
                        if (activity.cacheService.isReady(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setDownloaded(itemUrl, true);
                            } else {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean)result;
            // Rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && playlistChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles playlist-manager broadcasts. LOADED and EXPANDED adopt the manager's playlist, apply
     * the stored modes, carry the service's position over and redraw. Only LOADED saves the
     * playlist again, since expansion was requested with save-after. NOT_LOADED triggers an
     * expansion. ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist. It is true when the service has no list or the same one.
                boolean connectedToSameList = audioService != null &&
                      (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio239643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // synchronizePlaylist runs after the field assignment, because it compares the
                    // service playlist with the playlist field.
                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToFile();
                    // The playlist instance given to the service by synchronizePlaylist is handed
                    // over again here, with the start position reset to 0.
                    if (connectedToSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // Stops the blink if the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.stop();
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean connectedToSameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio239643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (connectedToSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239643.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over to a freshly loaded playlist
        private void synchronizePlaylist(Playlist newPlaylist) {
            // When the service holds a different instance of the same list, the new list's current
            // index is set from the service. The service's own index is used if its item still
            // matches the service's current item; otherwise the current item is searched by item,
            // then by URI. A service list that is a different list leaves the service untouched.
            // In the other cases the playback state is copied and the new playlist installed.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    // The callers have already assigned the field, so this compares against the
                    // new playlist.
                    if (!servicePlaylist.equals(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist))
                            return;
                        int playlistIndex = servicePlaylist.getCurrentIndex();
                        if (playlistIndex == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                playlistIndex = newPlaylist.indexOf(serviceItem);
                                if (playlistIndex == -1)
                                    playlistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            } else {
                                playlistIndex = -1;
                            }
                        }
                        // Example: the service index is 3, but its item no longer matches, and
                        // indexOf finds the current item at 5 in the new list, so index 5 is
                        // selected. A result of -1 leaves the new list's index unchanged.
                        if (newPlaylist.isValidIndex(playlistIndex))
                            newPlaylist.setCurrentIndex(playlistIndex);
                    }
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String eventType = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: valueOf throws
                // NullPointerException for null and IllegalArgumentException for unknown names.
                switch (AudioService.PlaybackState.valueOf(eventType)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, restarts the blink,
                        // and resets the position to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        break;
                    // Paused shows the play button and stops the blinker.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null)
                            titleBlinker.stop();
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, which may need a fresh lookup
                        // after onStop cleared it, and blanks a real title while leaving the
                        // no_track placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change, so per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label, provided the bar is currently
                // looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, a real title on screen is replaced with an empty
                // string. Missing or empty text shows the no_track placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else {
                    text = getString(R.string.no_track);
                    setTrackTitle(text);
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                // Error messages from the service replace the title text.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
}
