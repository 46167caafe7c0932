/*
 * An Android activity that shows one audio playlist in a RecyclerView and controls playback
 * through a bound AudioService, with a bound AudioCacheService for downloads. onCreate either
 * builds the playlist straight from resource arrays or, when the tracks can be expanded, asks
 * Audio239642_PlaylistManager to load or expand it. The manager answers with local broadcasts that
 * PlaylistManagerReceiver handles by replacing the playlist field, refreshing the adapter and
 * handing the list to the service. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so service-driven UI updates only arrive between those
 * two calls. Shuffle and repeat modes live in shared preferences and are read back on each use,
 * while ringtone, notification and alarm requests pass through a write-settings and storage
 * permission chain before SetRingtoneService is started.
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

public class Audio239642 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose prepare step starts the metadata
     * loader, and DIALOG_TRACK_INFO shows the fields that loader fills in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static helper shared by every instance of this activity; in this class it is only consulted
     * by isActivityEnabled.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;
    /**
     * Tint for the main transport controls, the title and the time labels; applyTheme replaces
     * this initial value from the toolbar theme or from an explicit colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background colour of the music controls bar, set only when applyColors receives a toolbar
     * colour other than -1.
     */
    private int musicControlsColor;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The three receivers are null exactly while they are unregistered: onStart creates and
     * registers each one only when it is null, and onStop unregisters and nulls it, so a second
     * onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained from the binder in playerConnection and cleared in onDestroy; every use in this
     * class checks it for null because it is missing until the bind completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; where it is null, the context-menu download and delete actions fall
     * back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting on a selection.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Refresh menu item whose action view startRefresh expands as a progress indicator; it is null
     * until the options menu exists and whenever the menu drops the refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * The list shown by the adapter. It can be replaced by a manager broadcast or swapped for the
     * service's own instance when both describe the same playlist, so other code must not hold on
     * to an old reference.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
     * string to decide whether the title needs refreshing.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cancelled and cleared in onStop so a running cache sync cannot report back into a stopped
     * activity.
     */
    private SyncCacheTask syncTask;
    /**
     * Created during construction, so it posts onto the looper of the thread that built the
     * activity; showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toggles the current time view while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkState and applies the opposite visibility, so consecutive ticks
        // alternate visible and invisible; resetBlink stops the timer and forces the label visible
        // again.
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Whether the options menu keeps its refresh entry; it is set true only on paths where the
     * playlist is expandable and survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that startRefresh ran before the menu item existed, so onCreateOptionsMenu can start
     * the indicator once refreshItem is found; stopRefresh clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * bindRequested is set before the bind completes and serviceBound only once it connects;
     * onStop unbinds when either is set, so a bind that never connected is still released.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheConnected;
    /**
     * Both values go into the saved bundle so a rotated activity can reopen the info dialog at the
     * same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; a non-null value restored in onCreate counts as a
     * dialog that was showing, and onPrepareDialog reads it to choose a loader.
     */
    AudioItem pendingItem;
    private boolean blinkState = false;
    private Toast toast = null;
    /**
     * Set true while a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0, whichever finds both a
     * playlist and a bound service first; onCreate resets it to false.
     */
    private boolean startPlayPending;
    private boolean ringtoneAllowed = false;
    /**
     * Carry a sound request across the permission dialogs, the settings screen and the permission
     * callback: type 1 is ringtone, 2 notification and 3 alarm, and -1 in either field means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private TrackInfoTask trackInfoLoader;
    /**
     * True when the track arrays describe a playlist that the manager must expand; it selects the
     * load/save/expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Text for the track info dialog, written by showTrackInfo and read by onPrepareDialog; each
     * one is saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile URI compared in isNewHtml; a live stream whose URI equals it skips the metadata
     * download. It is restored from the bundle under the LastBad7Html key.
     */
    volatile String lastBadPage;
    TrackInfoTask trackInfoTask;

    /**
     * Index passed to TrackNames.getName when the share text would otherwise be empty.
     */
    int playingTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, taken from the launch intent; -1 means none, and it is reset
     * to -1 once refreshAdapter or onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;


    /**
     * Lowercases the literal and appends a suffix, giving audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected final boolean isActivityEnabled() {
        // Delegates the enabled check to the shared helper with the fixed key none.
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from a string-array resource, so the result's length and order are
        // set by that resource.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239642_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Inflates audio_main, which must contain the music_controls stub, the recycler and the
        // control views looked up later.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the controls stub is inflated before any lookup of the buttons
        // inside it, the RecyclerView is configured before refreshAdapter can attach an adapter,
        // and saved state is restored before the playlist branch reads showingTrackInfo.
        super.onCreate(savedInstanceState);
        // Becomes true when the previous instance had the info dialog or the progress dialog up;
        // that case asks for a playlist with no age allowance.
        boolean showingDialog = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239642_activity_title);

        // Inflates the music controls into the stub. Setting the inflated id to NO_ID keeps the id
        // declared in the inflated layout, which applyColors later looks up under music_controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without null checks elsewhere (playTrack, updatePlayerUi), so the
        // layout must provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore keys must match the ones written in onSaveInstanceState exactly, or the value
        // silently comes back as null, false or 0.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen right away instead of waiting for the service to
            // connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Extras are read only on a fresh launch, so recreating the activity after rotation does
        // not start the auto-play track again.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off at start; only autoPlayTrack from the intent can start
        // playback here.
        startPlayPending = false;

        // When the manager is idle the playlist is produced here; when it is still loading or
        // expanding, its broadcast will deliver the list and only the refresh state is set up.
        if (!Audio239642_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239642_track_types,
                    R.array.Audio239642_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. When a dialog was
                // showing before recreation the load is requested with 0 instead.
                long maxAge = 0;
                if (!showingTrackInfo && !showingDialog) {
                    maxAge = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable case: the list is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239642/playlist_351623_214224_239642";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio239642_track_files,
                        R.array.Audio239642_track_titles,
                        R.array.Audio239642_track_descriptions,
                        R.array.Audio239642_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id written by expandPlaylist,
                // and context-menu play intents send it as PLAYLIST_ID.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // On recreation the restored flags already hold, so expandability is recomputed only
            // on a fresh launch while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239642_track_types,
                        R.array.Audio239642_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its progress indicator; the PLAYLIST_EXPANDED
            // or ERROR broadcast stops it later.
            if (Audio239642_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the accent from the toolbar theme.
        applyTheme(-1);
    }

    private void applyTheme(int color) {

        // -1 is the sentinel for deriving the colour from the theme. Because -1 is also the int
        // for fully opaque white (0xFFFFFFFF), that exact colour cannot be passed in explicitly.
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            accentColor = color;
        }

        // The secondary colour starts equal to the accent and is replaced only when the toolbar
        // theme resolves, in which case ThemeUtils derives it from the accent.
        secondaryColor = accentColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Transport buttons and time labels take the accent colour; the shuffle and repeat
        // indicators take the secondary colour until updateShuffleIcon or updateRepeatIcon retints
        // them for the active mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int accentColor) {

        // A toolbar colour of -1 leaves the controls background alone; an accent of -1 reaches
        // applyTheme as its theme sentinel.
        if (toolbarColor != -1) {
            musicControlsColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected in
            // playerConnection finishes the UI setup once the bind completes.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they only see broadcasts sent inside this
        // process through the same manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the service has connected, so it shows the empty no-track state that
        // onServiceConnected replaces.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio239642_PlaylistManager.getStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Persists the scroll position and playback state at every pause, so refreshAdapter can
        // restore the list position even if the process is later killed.
        super.onPause();
        savePlaylistState();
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
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, which avoids overlapping writes of the same file.
        if (playlistExpandable && !Audio239642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Either flag means a bind call was made, and both services were bound together in
        // onStart, so both are unbound here.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updatePlayerUi find the seek bar again and
        // treat the title as needing a refresh.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {

        // onSaveInstanceState has already stored pendingItem by this point, so clearing it here
        // does not lose a pending info request across recreation.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        resetBlink();
        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a lookup is pending; onCreate treats its presence
        // as a dialog that was showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's scroll view, because trackInfoScrollY
        // itself only changes when a new info dialog opens.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239642_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239642/playlist_351623_214224_239642";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The playlist is set statically before the service intent is sent, so the manager has it
        // when the EXPAND action is handled.
        Audio239642_PlaylistManager.setPlaylist(expander.build());

        int trackFilesResId = R.array.Audio239642_track_files;
        int trackTitlesResId = R.array.Audio239642_track_titles;
        int trackDescriptionsResId = R.array.Audio239642_track_descriptions;
        int trackTypesResId = R.array.Audio239642_track_types;
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", trackFilesResId);
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", trackTitlesResId);
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptionsResId);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypesResId);
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239642_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh indicator now, or defers it until the options menu exists.
        startRefresh();
    }

    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio239642);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the named file getPrefs
        // uses for the shuffle and repeat modes.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playingCurrentList = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                // Auto-play never interrupts other audio: it starts only when the service is
                // stopped, or paused on a different playlist. Playing anything, or paused on this
                // same list, leaves the request dropped while autoPlayTrack is still reset to -1.
                if ((audioService.isStopped())
                    ||  (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (startPlayPending) {
                    boolean playingCurrentList = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if ((audioService.isStopped())
                        ||  (audioService.isPaused() && !playingCurrentList)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so startPlayPending stays as it is.
                    return;
                }
            }
            startPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        final String eventPrefix = getEventPrefix();
        final String category = getString(R.string.Audio239642_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239642");
    }


    private void playTrack(int trackIndex) {
        // Marks the index current in the local playlist, looks the item up through the adapter
        // and, with a bound service, gives the service this playlist and sends its play action
        // with TRACK_INDEX. Without a service only the local index changes.
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and auto-play off are set on the service before the play intent, so
            // the track starts from its beginning.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlayerUi rewrite the title for the new
            // track.
            titleView = null;

            // If the service was not bound yet, binding with the play intent defers the UI refresh
            // to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; any activity using the
        // same name shares these modes.
        final String modeKey = "com.dalvitix.dev16.greekaudiobible.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(modeKey, MODE_PRIVATE);
        return prefs;
    }


    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        // Applies the mode to the service, the local playlist, the icon and the preferences in
        // that order, then shows the optional prompt. commit writes synchronously, so the next
        // getRepeatMode already sees the new value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        // The local list is shuffled when SHUFFLE is chosen. The service's list gets the mode too,
        // and is shuffled again only when equals does not match it to the local list, so one
        // shared list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist list;
        if (service != null) {
            list = service.getPlaylist();
        }
        else {
            list = null;
        }

        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null
                || !list.equals(playlist))) {
                list.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException for a
        // stored name that is not a RepeatMode constant. The fallback chain (playlist, then
        // service, then OFF) runs only when no preferences object was returned.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String populateForm = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(populateForm);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default; an
        // unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String populateForm = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(populateForm);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState() {

        if (layoutManager != null) {

            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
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
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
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

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                final String eventPrefix = getEventPrefix();
                final String category = getString(R.string.Audio239642_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239642");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                // Share text is built from the service when it has a track, otherwise from the
                // playlist's current item. For a service title T of a remote item at URI U the
                // result is the listening_to text for T followed by a space and U.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(
                                R.string.listening_to,
                                nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                }

                // If neither source produced text, the track name for playingTrackIndex is used.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(
                                    R.string.listening_to,
                                    TrackNames.getName(this, playingTrackIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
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
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local playlist exists and isSamePlaylist matches
        // it with the service's list; most playback UI and broadcasts depend on this check.
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {

        if (playlist == null || !playlist.isValidIndex(listPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(listPosition);

        final int MENU_INFO = 6;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_INFO, listPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        final int MENU_RING = 1;
        // A ringtone entry is offered only on devices reporting a phone type; hasTelephony also
        // counts a missing TelephonyManager as telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_RING, listPosition, 0, R.string.audio_context_menu_ringtone);
        }
        final int MENU_NOTIFY = 2;
        if (notificationAllowed) {
            menu.add(MENU_NOTIFY, listPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        final int MENU_ALARM = 3;
        if (alarmAllowed) {
            menu.add(MENU_ALARM, listPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        final int MENU_SHARE = 4;
        if (shareAllowed) {
            menu.add(MENU_SHARE, listPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int listViewItemId = item.getItemId();
        if (listViewItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int listPosition = listViewItemId;
        switch (item.getGroupId()) {

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listViewItemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting pendingItem before showDialog matters: the progress dialog's
                        // prepare step reads it to choose and start the metadata loader.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // Sound requests need write-settings access first and then storage permission;
                    // the type number (1, 2 or 3) travels through both steps.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, listViewItemId);
                    } else {
                        requestWriteSettings(1, listViewItemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, listViewItemId);
                    } else {
                        requestWriteSettings(2, listViewItemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, listViewItemId);
                    } else {
                        requestWriteSettings(3, listViewItemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listViewItemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(
                                                R.string.listening_to,
                                                TrackNames.getName(this, playingTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listViewItemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one, so reuse would let one track's extras replace another's.
                        int retryRequestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent(
                                "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", listViewItemId);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            serviceIntent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentList.id);
                        }
                        serviceIntent.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }

                        // build the load intent
                        Intent loadIntent = Audio239642_PlaylistManager.createLoadIntent(
                                this,
                                "Audio239642_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // build the pending service intent
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, retryRequestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carries the URI, the auto-play flag and
                            // the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            final String eventPrefix = getEventPrefix();
                            final String category = getString(R.string.Audio239642_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239642");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listViewItemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Download without auto-play; the cache service is used directly when
                        // bound, otherwise started with a DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(listViewItemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            {
                playTrack(listViewItemId);
                final String eventPrefix = getEventPrefix();
                final String category = getString(R.string.Audio239642_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239642");
                break;
            }

            case 15:
            {
                playTrack(listViewItemId);
                final String eventPrefix = getEventPrefix();
                final String category = getString(R.string.Audio239642_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239642");
                break;
            }

            case 16:
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current item.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case 18:
                // Resetting progress seeks the service to 0 when the row is playing now, and
                // otherwise only clears the cached progress; either way the list redraws so
                // progress shown on rows refreshes.
                boolean stopped = false;
                if (audioService != null
                        && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listPosition), 0);
                        }
                        stopped = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(listPosition), 0);
                        stopped = true;
                    }

                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listViewItemId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its checks made it do nothing.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void checkStoragePermission(int permissionType, int listPosition) {
        // The request is stored before any dialog so the asynchronous callbacks know which row and
        // sound type to apply. With permission already granted, the sound is set at once and the
        // pending state cleared.
        pendingPermissionType = permissionType;
        pendingTrackIndex = listPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale is asked for when the user has already declined once; the explanation
            // dialog then requests the permission only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The stored type doubles as the request code, so
                                        // onRequestPermissionsResult can tell the three sound
                                        // types apart.
                                        ActivityCompat.requestPermissions(
                                                Audio239642.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(int permissionType, int listPosition) {
        // OK opens the system write-settings screen for this package, and the answer returns
        // through onActivityResult under WRITE_SETTINGS_REQUEST_CODE; cancel and back clear the
        // pending request.
        pendingPermissionType = permissionType;
        pendingTrackIndex = listPosition;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from Android 6.0 (API 23); earlier
        // versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the task and pending item at once, then posts the dialog work to the handler so
        // it runs on the handler's looper. Artist, album and year are blanked, so the dialog shows
        // only title, station details and description.
        trackInfoTask = null;
        pendingItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {

                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String endl = System.getProperty("line.separator");

                // The empty-info check compares by reference with ShoutcastInfo.empty().
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    if (info.getSongTitle().length() > 0) {
                        // With a station song title, the title becomes the item title, two line
                        // separators and the song title; for item A and song B that is A, a blank
                        // line, then B.
                        trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    StringBuilder builder = new StringBuilder();
                    // A non-zero status reads as online. Each statistic goes on its own line,
                    // built from the string resources with the listener counts and bitrate filled
                    // in.
                    builder.append(getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(endl)
                            .append(
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners))
                            .append(endl)
                            .append(
                                    getString(R.string.metadata_peak_listeners, info.peakListeners))
                            .append(endl)
                            .append(
                                    getString(R.string.metadata_max_listeners, info.maxListeners))
                            .append(endl)
                            .append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = builder.toString();
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // A new info dialog starts at the top rather than at a previously saved scroll
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                String fragLink = item.uri;
                // Only the analytics label depends on isNewHtml here; the dialog is shown either
                // way.
                if (isNewHtml(fragLink)) {
                    Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            }});
        }
    }

    private boolean isNewHtml(String audioUrl) {
        // False for a null URL or one equal to lastBadPage; a null lastBadPage makes every
        // non-null URL count as new.
        return (audioUrl != null && !audioUrl.equals(lastBadPage));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running loader and removes
                        // the dialog, so a later request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                    }
                    else {
                        break;
                    }
                }
                else {
                    if(description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                    // With no description the method leaves here, so the scroll offset is restored
                    // only when a description is shown.
                    break;
                }

                final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posting the scroll lets layout finish first; scrolling before the content is
                    // measured would have no room to move.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A restored or repeated prepare with no pending item closes the progress dialog
                // on the next loop pass, and a toast says the track info could not be had.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio239642_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                final AudioItem item = pendingItem;
                // Live streams load station metadata through MetadataTask unless their URI equals
                // lastBadPage, in which case the dialog opens at once with empty station info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask shoutcastInfoLoader = new MetadataTask(
                                new Audio239642_DownloadTrackInfoListener(this, item));
                        trackInfoTask = shoutcastInfoLoader;
                        shoutcastInfoLoader.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    break;
                }

                pendingItem = item;
                MetadataListener listener = new Audio239642_MetadataTrackInfoListener(this, item);
                // Packaged assets are opened through the AssetManager, prefixed with the playlist
                // folder when one is set: folder a and URI b.mp3 give a/b.mp3. Other items go to
                // FileInfoLoader by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String asset = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            asset = folder + "/" + asset;
                        }
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(asset);
                        assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and an error
                        // runnable is posted instead of leaving the progress dialog waiting.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio239642_TrackInfoErrorRunnable(this, item));
                        }
                    }
                    break;
                }
                FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
                trackInfoTask = fileInfoLoader;
                fileInfoLoader.execute(new String[]{item.uri});
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE reports
        // false.
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int listPosition, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast; otherwise
        // SetRingtoneService receives the item, the playlist folder and the ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(listPosition)) {
                    item = playlist.getItem(listPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager types used by setAsSound; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds title (artist, album, year) using only the parts present: title T with artist A
        // and year Y gives T (A, Y). Remote items append a space and the URI; with no title the
        // URI alone is used. The result is wrapped in listening_to, even when the text is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.play) {
            if (audioService != null) {

                // Play hands the service this playlist and starts at its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String eventPrefix = getEventPrefix();
                final String category = getString(R.string.Audio239642_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239642");
            }
        }
        else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (view.getId() == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {

                final Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // Without the service only the highlighted row moves; playback does not start.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String prompt = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, prompt);
            } else {
                String prompt = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, prompt);
            }
        }
        else if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefresh() {
        // If the menu is not built yet, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        // Collapses the indicator when present and clears any deferred request, so a later menu
        // build does not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        // Without a service playing this list, the controls reset to the no-track state; otherwise
        // duration, position and title are read from the service and the one-second progress
        // updater is scheduled while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {

                int max = audioService.getDuration();
                seekBar.setMax(max);

                // The title is refreshed only when the view was dropped or shows nothing useful,
                // so a recent error or status text set by a broadcast is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                // A position of -1 means the service cannot report one, so the display shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                max = audioService.getDuration();
                if (max != -1) {
                    setTotalTime(TimeFormat.format(max));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek; progress set by code is ignored. The time label
                    // follows the drag even when the service plays another list, but the seek goes
                    // through only for this playlist.
                    if (!fromUser || audioService == null) {
                        return;
                    }

                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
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
    }

    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239642_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239642_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static setter before sending SAVE,
        // the same order expandPlaylist uses.
        Intent intent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239642_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239642_playlist.json");

        Audio239642_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    private void updatePlayPauseButtons(boolean playerActive) {
        // Pause shows only while the player is active and playing this playlist; in every other
        // case play shows, so the two buttons are never visible together.
        boolean playing = (playerActive && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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


    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and uses the accent tint; every other mode restores
        // the plain shuffle drawable with the secondary tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (shuffleMode) {

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the plain repeat drawable in the secondary colour; ONE_TRACK
        // switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS both end up tinted
        // with the accent colour.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }

        switch (repeatMode) {

            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
            {
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int textColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(textColor);
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so quick repeated taps replace its text instead of stacking several
        // toasts.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; a layout without it makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text is still saved across
        // recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetBlink() {
        // Does nothing until the current time view has been looked up.
        if (progressBlinker == null || currentTimeView == null) {
            return;
        }

        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Connects the activity to the playback service: refreshes the UI, starts blinking when paused
     * on this list, reconciles the two playlists, runs any pending auto-play, then syncs the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; it can be null, which
            // the code after this line checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Adopt the service's playlist if it is the same one as ours,
            // otherwise give our playlist to the service.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours; a service with a
                // non-empty list keeps it.
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    // For the same playlist the local field adopts the service's instance, so the
                    // current index and state shown match what is actually playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An intent track takes priority over the pending start of track 0, and both flags
                // are cleared once either runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // selectFile runs before loadAndMerge, so this playlist's cache records are merged
            // into audio_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239642_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops once paused,
     * stopped, unbound, or when the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Applies service broadcasts to the controls; everything is ignored while the service plays
     * another playlist. STATE_CHANGED carries the state name, which valueOf turns into
     * PlaybackState and which throws for an unknown or missing name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state = null;
            int seekPosition = 0;
            String stateString = null;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                int type = intent.getIntExtra(
                        "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                    {
                        // Playing runs the full UI refresh, which also restarts the progress
                        // updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While preparing, the pause button is shown already and the progress
                        // starts again from zero.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows can show per-track playback state, so the list redraws after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra(
                            "com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlaying =
                        intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; real text arriving while the player is stopped and a
                // title is already shown is replaced with blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both install the new list with the saved modes
     * and pass it to the service; LOADED also saves it, NOT_LOADED starts an expansion, and
     * EXPANDED or ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Decided before the field is replaced, so the service list is compared with the
                // playlist it was showing until now; a service with no list also qualifies.
                boolean updateQueue = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from preferences before the swap, so the new list keeps the
                // user's shuffle and repeat choices instead of the loaded ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio239642_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateQueue(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (updateQueue) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same check as for LOADED, taken against the list shown before the expanded one
                // replaces it.
                boolean updateQueue = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio239642_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateQueue(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateQueue) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                }

                stopRefresh();

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239642.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateQueue(Playlist newPlaylist) {

        AudioService service = audioService;
        if (service == null) {
            return;
        }

        Playlist queue = newPlaylist;
        if (queue == null) {
            return;
        }

        Playlist currentQueue = service.getPlaylist();
        if (currentQueue != null) {
            Playlist.checkState();
            // At the receiver's call sites playlist already points at the new list, so this branch
            // runs only when the service still holds another instance.
            if (!currentQueue.equals(playlist)) {
                if (!currentQueue.isSamePlaylist(queue)) {
                    return;
                }

                int currentIndex = currentQueue.getCurrentIndex();
                if (currentIndex == -1 ||
                        !AudioItem.areSame(currentQueue.getItem(currentIndex), service.getCurrentItem())) {
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = queue.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = queue.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that is not found (-1) or out of range leaves the new list's own
                // current index.
                if (queue.isValidIndex(currentIndex)) {
                    queue.setCurrentIndex(currentIndex);
                }
            }
            // The new list takes the service's playback state before it replaces the service's
            // list.
            queue.playbackState = service.getState();
        }
        service.setPlaylist(queue);
        service.startPosition = 0;
    }

    /**
     * Background pass that reconciles cache records for every track with files on disk and with
     * the current player state, and redraws the list when anything changed; cancelling stops the
     * loop between tracks and skips the redraw.
     */
    final class SyncCacheTask extends AsyncTask {

        Audio239642 activity;

        @Override protected final void onCancelled() {}

        @Override protected final void onPostExecute(Object object) {

            final Boolean result = (Boolean)object;

            if (!isCancelled()) {

                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean cacheChanged = false;
            // Tracing the nested checks: a null playlist returns false, and a present playlist
            // with no cache service also returns false, so the code below runs only with both
            // present.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                    if (service == null) {
                        return new Boolean(false);
                    }
                }
                if (activity.playlist == null) {
                    return new Boolean(false);
                }
            }

            // With caching disabled no record can keep a downloaded mark, because the file check
            // below starts with manageCache.
            boolean manageCache = CacheSettings.isCacheEnabled();
            boolean removeFromQueue = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                boolean isCurrentPlaylist = false;
                isCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem nowPlayingItem;
                if (isCurrentPlaylist) {
                    nowPlayingItem = activity.audioService.getCurrentItem();
                }
                else {
                    // On another playlist the now-playing check compares with AudioItem.empty(),
                    // so track states here do not follow the other list's current item.
                    nowPlayingItem = AudioItem.empty();
                }

                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {

                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem == null) {
                        continue;
                    }

                    String filename = trackItem.uri;
                    boolean isNowPlaying =
                            trackItem.isSameAs(nowPlayingItem);

                    if (activity.cacheService.isReady(filename)) {

                        CacheItem cacheItem = activity.cacheService.getItem(filename);
                        // A record marked downloaded keeps the mark only when caching is on and
                        // its file exists at the cache path; otherwise the mark is cleared.
                        if (cacheItem.downloaded) {

                            boolean cacheCanDownload = false;
                            if (manageCache
                                    && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                cacheCanDownload = true;
                            }

                            if (!cacheCanDownload) {
                                activity.cacheService.setDownloaded(filename, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            boolean cacheCanDownload = false;
                            if (manageCache
                                    && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                cacheCanDownload = true;
                            }

                            if (cacheCanDownload) {
                                activity.cacheService.setDownloaded(filename, true);
                            } else {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued remote tracks that are not live streams
                        // are requested now.
                        if (removeFromQueue && cacheState == CacheItem.CacheState.QUEUED) {
                            if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                activity.cacheService.requestDownload(trackItem.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING state left on a track that is not playing now
                            // is reset to STOPPED.
                            if (!isCurrentPlaylist || !isNowPlaying) {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }

                    // The track playing now gets STREAMING, PLAYING or PAUSED from the service
                    // state; a stopped player leaves its record as it was.
                    if (isCurrentPlaylist && isNowPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            } else {

                // Without a player only the downloaded marks and files are reconciled; playback
                // states are left alone.
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {

                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem == null) {
                        continue;
                    }

                    String filename = trackItem.uri;

                    if (activity.cacheService.isReady(filename)) {

                        CacheItem cacheItem = activity.cacheService.getItem(filename);
                        if (cacheItem.downloaded) {

                            boolean cacheCanDownload = false;
                            if (manageCache
                                    && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                cacheCanDownload = true;
                            }

                            if (cacheCanDownload) {
                                continue;
                            }
                            activity.cacheService.setDownloaded(filename, false);
                            cacheChanged = true;
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            boolean cacheCanDownload = false;
                            if (manageCache
                                    && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                cacheCanDownload = true;
                            }

                            if (cacheCanDownload) {
                                activity.cacheService.setDownloaded(filename, true);
                            } else {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }

                    }
                }
            }

            // Boxed so onPostExecute can unbox it and decide whether to redraw the list.
            return new Boolean(cacheChanged);
        }
    }
}
