/*
 * Shows a list of audio tracks and lets the user play, share and inspect them and set them as
 * system sounds, while playback itself runs in a bound AudioService and downloads run in a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio41026_PlaylistManager service to load or expand it, and the manager answers through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the two methods must
 * stay paired. The playlist, audioService and cacheService fields are shared by the UI handlers,
 * the receivers and CacheUpdateTask, and track-info dialog state is carried across recreation in
 * the saved-instance bundle.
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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the transport buttons, and as the adapter's listener for row
 * taps and row context menus, so every user action on the screen arrives at a method of this
 * class.
 */
public class Audio41026 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow. It cannot clash with the storage permission requests, which use the
     * ringtone types 1 to 3 as their request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTING_PERMISSION = 50;
    /**
     * Managed dialog id for the finished track-info dialog; onPrepareDialog fills its sections
     * from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the spinner shown while track info is fetched; preparing this dialog
     * is what starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean playerEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isActivityEnabled asks it
     * whether the screen may open.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Member fields
    int currentTrackIndex = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or the
     * settings screen is open; -1 means nothing is pending, and every exit path of the permission
     * flow resets it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType; both are set together and reset together
     * to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * The refresh action item, or null until onCreateOptionsMenu runs or when refresh was removed
     * from the menu; startRefreshIndicator needs it to animate.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator was asked to start before the menu existed, so
     * onCreateOptionsMenu can start it later; saved in the bundle so a rotation keeps the pending
     * start.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; it is saved so the dialog sections are refilled
     * after recreation, and onCreate reloads with max age 0 when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; it may be swapped for the service's own instance on connect,
     * or for the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private TrackInfoTask cacheObserver;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starts at a fixed default and is replaced by applyColorTheme; it keeps the default only when
     * the theme is asked for and no toolbar theme attribute resolves.
     */
    private int activeColor = -536870913;
    /**
     * applyColorTheme first copies activeColor here and then, when a toolbar theme resolves,
     * replaces it with the theme's secondary color derived from activeColor.
     */
    private int inactiveColor = -536870913;
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
     * to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * True from onServiceConnected until disconnect or onStop; audioService itself is kept after
     * disconnect and only cleared in onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time before the
     * connection arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers are registered on the app-local broadcast manager, so only broadcasts sent inside
     * this process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate both the context-menu entries that get added and the handlers that act on
     * them, so an entry that is not added cannot be acted on either.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick will apply to the current-time view; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread
     * where the dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop so a running reconcile does not outlive the screen's started
     * state.
     */
    private Audio41026.CacheUpdateTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog; onSaveInstanceState
     * reads its scroll offset from here.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved and restored so the dialog reopens at the same
     * place after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; parcelled while non-null so a lookup cut off by
     * recreation is started again when the progress dialog is re-prepared.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; cancelled when the spinner is cancelled or the activity is destroyed, and
     * cleared by showTrackInfo once the result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last info page judged invalid; volatile so a write from another thread is seen by
     * isNewInfoUrl on the main thread.
     */
    volatile String lastInvalidPage;
    /**
     * True when the track list has to be expanded by the playlist manager rather than built from
     * resources; saved in the bundle and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service connects or the adapter is refreshed,
     * and the flag is then cleared.
     */
    private boolean resumeTrackPending;
    private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after it is used once.
     */
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is read with get(), which may return null, so every use of audioService
            // below is null-checked.
            ServiceBinder binder = (ServiceBinder) service;

            // get service
            audioService = (AudioService) binder.serviceRef.get();
            // The flag is set before refreshPlaybackUi so the refreshed controls reflect a bound
            // service.
            serviceBound = true;
            refreshPlaybackUi();
            // A service paused on this same playlist makes the current time blink, matching what
            // the Paused state broadcast does.
            if ((audioService != null) && isCurrentPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // A service already holding a different non-empty playlist is left untouched; only an
            // empty service gets ours, and only a matching one is adopted.
            if ((playlist != null) && (audioService != null)) {
                // Find out if the service is playing the same playlist or not
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it receives this playlist without starting
                // playback; startPosition 0 and autoplay off keep it idle.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service doesn't have a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist: this screen switches to the service's instance so the index
                    // and state the service changes are what the list shows, and the adapter is
                    // pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Our playlist matches the service's playlist, so use the service's instance
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoplay track wins over a resume; both are cleared so a later
                // reconnect does not replay them. For example, launched with AutoPlayTrack 3,
                // track 3 plays and autoPlayTrack drops back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeTrackPending = false;
                } else if (resumeTrackPending) {
                    playTrack(0);
                    resumeTrackPending = false;
                }
            }

            // The buttons are redrawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so later
            // null checks still pass on it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound, the cache service is given the shared cache
     * file name and then this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio41026_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is kept; only the flag and cacheObserver are cleared, and onStop
            // skips unbinding when the flag is false.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    protected final boolean isActivityEnabled() {
        // The helper decides from this activity and the "none" key; the result is passed up to the
        // base class unchanged.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41026_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Base activity overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the content layout set by setContentLayout exists before
        // any findViewById below.
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setActivityTitle(R.string.Audio41026_activity_title);

        // Inflate music controls, if attached to this layout
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlView = controls.inflate();

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up and wired only if the layout has it, so layouts without some of
        // the controls still work; every click goes to onClick.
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

        // Initialize the recycler view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore track info dialog state
        boolean restoringTrackInfo;
        // Restores everything onSaveInstanceState wrote, using the same keys; on a fresh launch
        // only restoringTrackInfo is set, to false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            // A pending lookup item alone also counts as restoring track info, so the reload below
            // uses max age 0 instead of 24 hours.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // The saved title is shown at once so the controls are not blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch; after rotation the bundle is present, so the autoplay
        // request is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeTrackPending = false;

        // When the manager is not already loading or expanding, this decides how the playlist is
        // obtained; otherwise a result is already on its way through PlaylistManagerReceiver.
        if (!Audio41026_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41026_track_types, R.array.Audio41026_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked values: a fresh launch with no dialog passes 86,400,000 ms (24 hours) as
                // the load's max age; if the info dialog was up or a lookup was pending before
                // recreation, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built right here from the track file, title,
                // description and type resource arrays, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The bundled tracks' folder; expandPlaylist gives the manager the same one.
                expander.path = "Audio41026/playlist_351623_214224_41026";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio41026_track_files,
                        R.array.Audio41026_track_titles, R.array.Audio41026_track_descriptions,
                        R.array.Audio41026_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is the id; expandPlaylist sets the same id, and the
                // download-and-play intent sends it as PLAYLIST_ID.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // On a fresh launch the bundle gave no expandable flag, so it is computed here, and
            // the refresh action is kept exactly when the playlist is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41026_track_types,
                        R.array.Audio41026_track_files);
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio41026_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front, even
        // before playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded for later comparison with the next one.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the color from the theme
        applyColorTheme(-1);
    }

    /**
     * color -1 reads the active color from the toolbar theme; any other value is used as is. The
     * inactive color is then derived from the active one, and shuffle and repeat get the inactive
     * tint as a baseline that updateShuffleButton and updateRepeatButton later repaint.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            // Try to get the color from the theme.
            int activityThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (activityThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activityThemeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int activityThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (activityThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, activityThemeId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * A themeColor of -1 leaves the controls' background alone; playlistColor is passed on, so -1
     * there again means the color comes from the theme.
     */
    @Override
    protected final void applyColors(int themeColor, int playlistColor) {
        if (themeColor != -1) {
            controlsColor = themeColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(controlsColor);
            }
        }
        applyColorTheme(playlistColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a player-type preference changed elsewhere takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to player service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the START action used for binding.
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so every start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Receives the outcome broadcasts of SetRingtoneService started by setAsRingtone.
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // These five actions are what the playlist manager broadcasts after LOAD, SAVE and
            // EXPAND requests; PlaylistManagerReceiver branches on them.
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If audioService is still held from an earlier bind, its state is shown at once;
        // otherwise the controls are reset to the no-track state until the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart: an EXPANDED status triggers a fresh
        // expansion, and SAVED reloads from the JSON file with a 24-hour max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41026_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are written on every pause, so they are current even
        // if the process is killed while stopped.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding, so
        // two writes of the same file do not overlap.
        if (playlistExpandable && !Audio41026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, since bindService was already
        // called; both flags are then cleared so the next onStart binds anew.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropping these view references makes setTrackTitle look the title view up again, and
        // ends the progressUpdater chain, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed so it does not show on return; a still-running expansion
        // restarts it from onCreate when the screen is recreated.
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled before the base onDestroy so its listener does not act on a
        // destroyed screen; the blink is stopped and the time made visible again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopTimeBlink();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parcelled only while a lookup is pending, so onCreate can tell a cut-off lookup from
        // none.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is saved as is.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the track list from resource arrays. The builder handed
     * over first carries folder, load mode, shuffle, repeat and id, and the manager is told to
     * save the result to the JSON file, so the next start can load instead of expand. The outcome
     * returns as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio41026_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio41026/playlist_351623_214224_41026";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio41026_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41026_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41026_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41026_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41026_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41026_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Returns early before onCreate has found the recycler. The first call creates the adapter;
     * later calls only swap its playlist, so the list keeps its adapter across reloads.
     */
    private void updateAdapter() {
        if (playlistView == null) { // Not initialized yet
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41026));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list if possible
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // An autoplay request plays only when the service is stopped, or paused on a different
            // playlist, so it never interrupts current playback. Example: service playing
            // anything, request dropped; service paused on another list, requested track starts.
            // Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending resume there is nothing more to do, and the early return
                // leaves the resume flag as it is.
                if (!resumeTrackPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            resumeTrackPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a tap that maps to no row does not reach playTrack.
        if (index < 0) {
            return;
        }

        // Playback goes through playTrack, which needs the service bound; the analytics event is
        // logged after the call either way.
        playTrack(index);

        // Analytics
        getEventName();
        getString(R.string.Audio41026_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41026");
    }

    /**
     * Plays the row at index: the playlist's current index moves first so the list shows the
     * selection even when no service is bound, then the service gets the playlist and a play
     * intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get the AudioItem we're playing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; if the adapter is missing or has no item there,
            // nothing is sent to the service.
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Set up the intent to send to the service.
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);

            // Start playing from the service.
            startService(playIntent);
            // Nulling the title view makes refreshPlaybackUi rewrite the title from the service,
            // since it does so whenever that view is null.
            this.trackTitleView = null;
            // If the service is not bound, the play intent itself is used to bind again; otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat modes persist in this named preferences file, under PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the button, and the
     * preferences that getRepeatMode reads first. commit writes synchronously, so a getRepeatMode
     * right after sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles this playlist when SHUFFLE is chosen, then the service's playlist only if it is a
     * different object, so a shared instance is not shuffled twice. Example: after connect adopted
     * the service's instance, both refer to one list and it is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.equals(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name first, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored name matches no constant. The playlist and then the service are consulted only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String default_mode = Playlist.RepeatMode.OFF.name();
            String mode = prefs.getString("REPEAT_MODE", default_mode);
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same chain as getRepeatMode with SEQUENTIAL as default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String default_mode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = prefs.getString("PLAYLIST_MODE", default_mode);
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index in
     * this activity's private preferences; updateAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        // Save scroll position
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, for example on an empty
            // list, so 0 is stored instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu gets the inflater and menu so it can add its own
        // items to the menu built here.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update ui for shuffle/repeat
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS
                // shows as off.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set when the item is handled here; the base class is asked only when it stays false.
        boolean passSuperTest = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                passSuperTest = true;
                break;
            case R.id.refresh:
                // Save the current position, then re-expand the playlist.
                savePlaybackState();
                expandPlaylist();
                // Analytics.
                getEventName();
                getString(R.string.Audio41026_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41026");
                Analytics.logEvent("Audio", "Refresh", null);
                passSuperTest = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    passSuperTest = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    passSuperTest = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    passSuperTest = true;
                }
                break;
            case R.id.share:
                // The share text is chosen in order: the service's now-playing text plus the uri
                // of a remote item; else the text for this playlist's current item; else a
                // listening_to string built from TrackNames. A title equal to no_track is skipped
                // so that placeholder is never shared.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String trackName = TrackNames.getName(this, currentTrackIndex);
                    message = getString(R.string.listening_to, trackName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                passSuperTest = true;
                break;
            // The shuffle items leave the flag false, so after the mode changes the base class
            // still sees the selection and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes to the service as an intent and needs the service reference; the item
                // counts as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                passSuperTest = true;
                break;
            default:
                break;
        }

        return passSuperTest || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and this playlist exist and isSamePlaylist matches them; the
     * transport buttons, seek bar and receivers all gate on it.
     */
    private boolean isCurrentPlaylistActive() {
        // Check if this playlist is active
        boolean activePlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    activePlaylist = true;
                }
            }
        }
        return activePlaylist;
    }

    // Context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;

        // -1 is treated as no row and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: // Track info
                if (playlist != null) {
                    // Storing the item before showDialog matters: onPrepareDialog reads
                    // trackInfoItem to start the lookup.
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        trackInfo.type.isLiveStream();
                        trackInfoItem = trackInfo;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Without the system write-settings right the user is sent through
                    // checkWriteSettingsPermission first, which continues to the storage check
                    // from onActivityResult; otherwise the storage check runs directly.
                    if (!canWriteSettings()) {
                        checkWriteSettingsPermission(1, position);
                    } else {
                        checkStoragePermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        checkWriteSettingsPermission(2, position);
                    } else {
                        checkStoragePermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        checkWriteSettingsPermission(3, position);
                    } else {
                        checkStoragePermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(position);
                        if (trackInfo != null) {
                            String nowPlaying = getNowPlayingText(trackInfo);
                            // An empty now-playing text falls back to a listening_to string built
                            // from TrackNames, the same fallback the options-menu share uses.
                            if (nowPlaying.length() == 0) {
                                String trackName = TrackNames.getName(this, currentTrackIndex);
                                nowPlaying = getString(R.string.listening_to, trackName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded; local files and live streams
                    // are ignored here.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents differing only in extras would otherwise match an
                        // existing one instead of carrying these extras.
                        int progressIntentCode = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent is wrapped so the cache service can start playback once
                        // the download finishes; it also carries a PendingIntent for a LOAD of the
                        // saved playlist JSON.
                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41026_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio41026_PlaylistManager.createLoadIntent(this, "Audio41026_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, progressIntentCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise an intent
                            // carries the uri, autoplay and the play PendingIntent to start the
                            // download.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            // Analytics
                            getEventName();
                            getString(R.string.Audio41026_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41026");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, by direct call when bound or by intent
                        // otherwise.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound service; there is no intent fallback as for download.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(position);
                // Analytics
                getEventName();
                getString(R.string.Audio41026_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41026");
                break;
            case 16: // Pause
                // Pause and stop act only when this row is the current item of the playlist the
                // service is playing; other rows are ignored.
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentListPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentListPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18: // Rewind to the start
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentListPlaying) {
                        // Rewind seeks the playing track to 0 and clears its saved cache progress;
                        // for a row that is not playing only the saved progress is cleared, and
                        // only with a bound cache service. The list is redrawn to show the reset.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion goes to the bound service directly, or as a DELETE intent
                            // when it is not bound.
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed, even when its preconditions
        // failed.
        return true;
    }

    /**
     * Remembers the request, then either asks for storage permission with the ringtone type as
     * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to a sound type, or sets
     * the sound at once when already granted.
     */
    private void checkStoragePermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // See if we should explain why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation as an AlertDialog
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41026.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The result is handled by onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: the ringtone type maps to the matching RingtoneManager type
            // and the pending request is cleared right away.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which button was pressed; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, so only an
                // explicit grant sets the sound, using the index saved before the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, including request codes
        // passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always shows the rationale; OK opens the system screen where the user can allow this app to
     * change settings, and the answer comes back in onActivityResult under the write-settings
     * request code.
     */
    private void checkWriteSettingsPermission(final int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        // Show an explanation as an AlertDialog
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTING_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 the right is granted at install, so only newer systems need the runtime
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Delivers a finished lookup: the task and item are cleared at once so a later save does not
     * restart the lookup, and the dialog swap is posted to the handler so it runs on the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String separator = System.getProperty("line.separator");
                    // No metadata, or the shared empty value, gives just the item title and an
                    // empty stream section, which onPrepareDialog then hides.
                    if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line. Example: item "Chapter
                            // 1" with song "Verse" gives "Chapter 1", two line separators, then
                            // "Verse".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineStringId = getString(R.string.metadata_status_online);
                        String offlineStringId = getString(R.string.metadata_status_offline);
                        // A non-zero status reads as online; the stream section is then five
                        // lines: status, current and unique listeners, peak, max, and bitrate.
                        String statusTag = (metadata.status != 0) ? onlineStringId : offlineStringId;
                        String listenersTagFormat = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String maxListenersTagFormat = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String recordListenersTagFormat = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateTagFormat = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = statusTag + separator + listenersTagFormat + separator
                                + maxListenersTagFormat + separator + recordListenersTagFormat + separator + bitrateTagFormat;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll resets to the top for a new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Analytics
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewInfoUrl(String infoUrl) {
        // The url is worth trying unless it is the one that last failed.
        boolean shouldTryRemoteCheck = false;
        // A uri is worth fetching unless it is null or equals the last page marked invalid; null
        // never counts as new.
        if ((infoUrl != null) && (!infoUrl.equals(lastInvalidPage))) {
                shouldTryRemoteCheck = true;
        }
        return shouldTryRemoteCheck;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes them on each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Pressing OK or cancelling clears the flag, so the dialog
                                        // is not saved as showing and is not refilled after
                                        // rotation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progDialog = new ProgressDialog(this);

                dialog = progDialog;
                String msg = getString(R.string.getting_track_info);
                progDialog.setMessage(msg);
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts a running lookup and discards its item, so
                        // a saved state will not restart it; with no running lookup nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    /**
     * Runs on every showDialog and also when managed dialogs are restored after recreation, so a
     * restored trackInfoItem restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)){
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)){
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together or hidden
                // together. Example: an empty trackInfoArtist hides all three artist views, so no
                // empty heading remains.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would have no content height to scroll into.
                        final ScrollView infoView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoView != null) {
                            infoView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    infoView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch their stream metadata page unless that uri last failed; a
                // failed one shows the info dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // Live streams: try the stream's metadata page unless it failed before
                    if (isNewInfoUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio41026_TrackInfoDownloadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataListener listener = new Audio41026_TrackInfoMetadataListener(this, item);
                    // Asset tracks are opened from the playlist's asset folder. Example: folder
                    // "Audio41026/playlist_351623_214224_41026" and uri "track1.mp3" give that
                    // folder, a slash, then "track1.mp3"; a null or empty folder leaves the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String track = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String fullPath = ((assetFolder == null) || ("".equals(assetFolder))) ? track : assetFolder + "/" + track;
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio41026_TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        // Other tracks, local files or remote uris, are read by FileInfoLoader
                        // from the item's uri.
                        FileInfoLoader streamTask = new FileInfoLoader(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to look up, so the spinner is removed on the
                // next loop pass and a toast says the track info could not be had.
                if (handler != null) {
                    handler.post(new Audio41026_TrackInfoFailureRunnable(this));
                }

                // Analytics
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_WRITE_SETTING_PERMISSION) {
            // On return from the settings screen, an allowed write continues to the storage
            // permission with the saved request; a refusal clears it.
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // Devices whose telephony service reports PHONE_TYPE_NONE are not phones; a missing
        // telephony service counts as a phone.
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null)
                && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is not a live stream, then hands the item, its folder and the
     * type to SetRingtoneService. A toast names the failing check otherwise.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // See if external memory is available
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        String setter = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, setter),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work on any device, but a ringtone is set
                        // only on a phone.
                        if (isPhone()
                                || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String setter = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, setter),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and callers only
     * pass the three RingtoneManager constants.
     */
    private String getTypeName(int ringtoneType) {
        String setter;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                setter = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setter = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setter = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return setter;
    }

    /**
     * Builds the share text. Example: title "Chapter 1", artist "Reader", no album, year "2001"
     * gives "Chapter 1 (Reader, 2001)", and a remote item then gets a space and its uri. With no
     * title the uri alone is used, and with neither an empty string is formatted into
     * listening_to.
     */
    private String getNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            boolean isEmpty = ((title == null) || (title.length() == 0));
            if (!isEmpty) {
                String artist = track.artist;
                String album = track.album;
                String date = track.year;
                boolean hasDetails = ((artist != null) && (artist.length() > 0))
                        || ((album != null) && (album.length() > 0))
                        || ((date != null) && (date.length() > 0));
                if (hasDetails) {
                    title += " ("; // Begin details.
                    boolean needsComma = false;
                    if ((artist != null) && (artist.length() > 0)) {
                        title += artist;
                        needsComma = true;
                    }
                    if ((album != null) && (album.length() > 0)) {
                        if (needsComma) {
                            title += ", ";
                        }
                        title += album;
                        needsComma = true;
                    }
                    if ((date != null) && (date.length() > 0)) {
                        if (needsComma) {
                            title += ", ";
                        }
                        title += date;
                    }
                    title += ")"; // End details.
                }
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                trackTitle = title;
            } else {
                String link = track.uri;
                if ((link != null) && (link.length() > 0)) {
                    trackTitle = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onClick(View view) {
        if ((view != null)) {
            int id = view.getId();
            // Play sends the playlist's current index, falling back to 0 only when there is no
            // playlist; the service also receives the playlist itself first.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Set up the intent to send to the service.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                    // Start playing from the service.
                    startService(playIntent);

                    // Analytics
                    getEventName();
                    getString(R.string.Audio41026_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41026");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to it as intents;
                // otherwise only this playlist's index moves and the list is redrawn, with nothing
                // played.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
                // on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu present the refresh action is expanded at once; otherwise the start is
     * deferred through startProgressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action if it exists and always cancels any deferred start.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time since onStop drops it. With the service on this
     * playlist the controls show its duration, position and play state and the seek listener is
     * attached; otherwise everything resets to zero and no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int seekMax = audioService.getDuration();
                    seekBar.setMax(seekMax);
                    // The title is overwritten only when the title view was dropped, no text is
                    // recorded, or the recorded text is the no_track placeholder, so a longer
                    // status such as an error message is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Restart the seekbar
                    {
                        // A position of -1 shows as 0 and "0:00"; a duration of -1 likewise shows
                        // "0:00".
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            setCurrentTime(TimeFormat.format(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int dur = audioService.getDuration();
                        if (dur != -1) {
                            setTotalTime(TimeFormat.format(dur));
                        } else {
                            setTotalTime("0:00");
                        }
                        // While playing, progressUpdater is scheduled one second out and keeps
                        // itself going from there.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set the listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                setPlayPauseVisible(isPlaying);
            } else {
                // Disable the seek bar and reset the display.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later while the service is playing. The chain ends when playback stops or pauses, the
     * service is gone, or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeek = audioService.getPosition();
                    if (currentSeek != -1) {
                        seekBar.setProgress(currentSeek);
                        setCurrentTime(TimeFormat.format(currentSeek));
                    } else {
                        seekBar.setProgress(currentSeek);
                        setCurrentTime("0:00");
                    }

                    // Continue updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Needs a bound cache service and a non-empty name; the file path comes from the cache service
     * and is checked on disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Points the service at a newly loaded playlist while keeping its current track. If the
     * service holds a different object that is not the same playlist, the service is left as is.
     * Otherwise the current index is carried over, the playback state copied, and the service
     * switched to the loaded list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the item the
                    // service is playing; otherwise the item is searched in the loaded list, by
                    // item first, then by uri. Example: the service plays an item at index 4 that
                    // now sits at 6 in the loaded list, so the loaded index becomes 6.
                    int trackToPatch = servicePlaylist.getCurrentIndex();
                    if ((trackToPatch == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackToPatch), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackToPatch = loaded.indexOf(currentItem);
                            if (trackToPatch == -1) {
                                trackToPatch = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackToPatch = -1;
                        }
                    }
                    // An index that was not found stays -1 and is not applied, so the loaded list
                    // keeps its own current index.
                    if (loaded.isValidIndex(trackToPatch)) {
                        loaded.setCurrentIndex(trackToPatch);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio41026 activity;

        @Override
        protected final void onPostExecute(Object result) {
            boolean taskCompleted = (Boolean) result;
            if (!isCancelled() && taskCompleted) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isChanged = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // With caching off, every download flag is cleared, because a track only counts as
                // downloaded when caching is on and its file exists.
                boolean updateCache = CacheSettings.isCacheEnabled();
                boolean updateQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, tracks are compared against the empty item,
                    // so none counts as the current track.
                    AudioItem activeItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistTrackTotal = activity.playlist.size();
                    // The loop checks isCancelled each pass, so cancelling from onStop stops it
                    // between tracks.
                    for (int i = 0; (i < playlistTrackTotal) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean matchesCurrentTrack = item.isSameAs(activeItem);
                            if (activity.cacheService.isReady(filename)) {
                                CacheItem tracked = activity.cacheService.getItem(filename);
                                // A downloaded flag whose file is gone, or whose caching is off,
                                // is cleared; a DOWNLOADED state without the flag becomes
                                // downloaded if the file exists and falls back to NONE otherwise.
                                if (tracked.downloaded) {
                                    if (!(updateCache && activity.isCacheFilePresent(tracked.fileName))) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        isChanged = true;
                                    }
                                } else if (tracked.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (updateCache && activity.isCacheFilePresent(tracked.fileName)) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState cacheState = tracked.state;
                                // Queued tracks are requested again when auto-download is on, but
                                // only remote non-live ones; a track left PLAYING or STREAMING
                                // that is not the service's current track becomes STOPPED.
                                if (updateQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isActive || !matchesCurrentTrack)) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its state as set
                            // above.
                            if (isActive && matchesCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the download flags and DOWNLOADED states
                    // are checked; tracks needing no change are skipped with continue, so
                    // isChanged stays false for them.
                    int playlistTrackTotal = activity.playlist.size();
                    for (int i = 0; (i < playlistTrackTotal) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isReady(filename)) {
                                CacheItem tracked = activity.cacheService.getItem(filename);
                                if (tracked.downloaded) {
                                    if (updateCache && activity.isCacheFilePresent(tracked.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(filename, false);
                                } else {
                                    if (tracked.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (updateCache && activity.isCacheFilePresent(tracked.fileName)) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the task is declared with raw types; onPostExecute casts
            // it back.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.action.LOAD", null, this, Audio41026_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41026_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is handed to the manager through its static slot before the SAVE
     * intent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.action.SAVE", null, this, Audio41026_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41026_playlist.json");
        Audio41026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean visible) {
        // Exactly one of play and pause shows: pause only when playing is requested and the
        // service plays this playlist, play in every other case.
        boolean playing = visible && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE only tints the
                    // current icon with the active color.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultShuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(defaultShuffleIcon);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                // ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and
                // differ only in tint, dimmed for off and active for all.
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOneIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(repeatOneIcon);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatAllIcon);
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    // This later SRC_IN filter is the one left on the view, so repeat-all ends up
                    // in the active color.
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultRepeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(defaultRepeatIcon);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and then refilled, so rapid taps update
            // one toast instead of stacking several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is cached on first lookup; a layout without the view simply shows no time.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the saved state and the
     * no_track comparisons stay in step.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stopping the blink also forces the time visible so it is never left hidden mid-blink; with
     * no time view cached nothing is stopped.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null) {
            if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, giving the blink shown
     * while paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // Broadcast Receivers

    /**
     *  Broadcast receiver for the SetRingtoneService
     */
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
     * Broadcast receiver for the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist has been loaded
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's static slot, not the broadcast; it
                // takes the saved repeat and shuffle modes before the service sees it.
                Playlist loaded = Audio41026_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Point the service at the new playlist instead of keeping two copies.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded list is saved straight back through the manager, and the UI then
                    // refreshes with the paused-blink check used on connect.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the track list is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist has been expanded
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio41026_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handled like a load, but without saving here, because the expand request
                    // already told the manager to save after expanding; the spinner started by
                    // expandPlaylist is stopped.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshIndicator();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant; only an
                    // expand error stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           // Broadcasts about another playlist are ignored, so a different screen's playback does
           // not change these controls.
           if (!isCurrentPlaylistActive()) {
               return;
           }

           if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
               String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
               intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

               // State changed
               AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(status);
               switch (playState) {
                   // Preparing shows the pause button and resets the time; Stopped resets the seek
                   // bar and clears the title unless it already shows no_track; Playing refreshes
                   // all controls; Paused shows play and starts the blink.
                   case Preparing:
                       if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                       }
                       setPlayPauseVisible(true);
                       stopTimeBlink();
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTime("0:00");
                       break;
                   case Stopped:
                       if (seekBar == null) {
                           seekBar = (SeekBar) findViewById(R.id.seekbar);
                       }
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTime("0:00");
                       setPlayPauseVisible(false);
                       stopTimeBlink();
                       // Clear the status message
                       if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                           setTrackTitle("");
                       }
                       break;
                   case Playing:
                       refreshPlaybackUi();
                       setPlayPauseVisible(true);
                       stopTimeBlink();
                       break;
                   case Paused:
                       setPlayPauseVisible(false);
                       if (blinkHelper != null) {
                           blinkHelper.start();
                       }
                       break;
                   default:
                       break;
               }
               // The list is redrawn after any state change so the rows show the new play state.
               RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                   int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                   seekBar.setProgress(seekPosition);
                   setCurrentTime(TimeFormat.format(seekPosition));
               }
           } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Refresh the track name
               String trackTitle = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
               // An empty text shows no_track; when the service is stopped and the title holds
               // real text, it is blanked instead, matching the Stopped state handling.
               if ((trackTitle == null) || (trackTitle.length() == 0)) {
                   trackTitle = getString(R.string.no_track);
               } else if (audioService != null) {
                   if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                   }
               }
               setTrackTitle(trackTitle);
           } else if (!"com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
                   && "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
               // A service error message replaces the track title; an ERROR without a message
               // leaves the title as is.
               String message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
               if (message != null) {
                   setTrackTitle(message);
               }
           }
        }
    }
}
