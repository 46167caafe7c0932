/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloads. onCreate builds the views and
 * either builds the playlist from resource arrays or asks Audio41014_PlaylistManager to load it.
 * onStart binds both services and registers local broadcast receivers, and onStop saves, unbinds
 * and unregisters them. Playlist broadcasts replace currentPlaylist and hand it to the service,
 * while playback broadcasts keep the seek bar, times, title and buttons in step. Shuffle and
 * repeat modes persist in shared preferences and are copied onto both the playlist and the
 * service.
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so all row and control input ends up in methods of this class.
 */
public class Audio41014
        extends AndromoActivity 
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance; isActivityEnabled asks it whether this
     * screen is enabled.
     */
    private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids for the managed showDialog API: onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id, and removeDialog discards the progress dialog so it is rebuilt next
     * time.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Last toolbar color given to applyColors other than -1; it becomes the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared against the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks for
     * null because requests can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Receivers are registered in onStart only while their field is null and are unregistered and
     * nulled in onStop, so each start registers one instance of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the cache connection callbacks; onStop unbinds the cache service only when this
     * is true.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null before the bind completes; download and delete actions fall
     * back to starting the service with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check; onStop cancels it and clears the field.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to fill fields and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reset to 0 whenever
     * loadTrackInfo fills in new data.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. loadTrackInfo sets them, onPrepareDialog shows each one and
     * hides its section when empty, and instance state keeps them so a recreated activity can show
     * the same dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable and, when restored, lifts the playlist age limit in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by loadTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared in isNewTrackInfo to choose between fetching live-stream metadata and showing
     * the info at once; volatile so a value written on another thread is seen here.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track arrays must be expanded by the playlist manager; it chooses between
     * loading a saved playlist and building one from resources, and decides whether onStop and
     * onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are ready;
     * onServiceConnected and updatePlaylistView consume it.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action captured in onCreateOptionsMenu, or null when the menu has not been built or
     * the action was removed; setRefreshing and clearRefreshing act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu then
     * starts it. Saved in instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is built in onCreate or replaced by PlaylistManagerReceiver,
     * and may be swapped for the service's instance when both describe the same playlist.
     */
    private Playlist currentPlaylist;
    private TrackInfoTask cacheHelper;
    /**
     * Views looked up lazily on first use. onStop nulls seekBar and trackTitleView so they are
     * fetched again; a null seekBar also stops progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to TrackNames.getName to build fallback share text when no other text was
     * found.
     */
    int selectedIndex = -1;
    /**
     * Ringtone request waiting on a permission answer: the type (1 ringtone, 2 notification, 3
     * alarm) and the track index. -1 means none; every accept, deny and cancel path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;

    /**
     * Control tint colors; applyToolbarColor replaces both from the theme or from a given color.
     * Active shuffle and repeat icons use primaryColor and inactive ones accentColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * bindPending is set as soon as bindService is called, before the callback sets serviceBound,
     * so onStart does not bind twice and onStop unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for context menu entries. With these values the ringtone, notification and alarm
     * entries are left out and both share entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch listeners run where they may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the start intent's AutoPlayTrack extra, -1 for none; cleared once it has
     * been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Bind callbacks for the playback service. On connect, the service and the screen are brought
     * into agreement on one playlist before any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service in serviceRef; the result may be null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, times and buttons now that the service can be queried.
            updateControls();
            // Blinking is screen state that is not kept across recreation, so a paused playback of
            // this playlist starts the blinking again on reconnect.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist matching ours, ours is replaced by
            // the service's instance so the current index and state follow playback; if it holds
            // none or an empty one, ours is handed over. A non-empty but different service
            // playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the start intent wins over autoPlayPending; both flags are
                // cleared so the autoplay fires once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the modes saved in preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // Selects one cache data file, then loads the activity-specific file and merges it
                // in, in that order.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio41014_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop does not unbind again.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows or hides the time from blinkVisible and then flips it, so successive ticks
                // alternate; showTrackTitle stops the timer and forces the time visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service, then reposts itself every 1000 ms
     * while the service is playing. The loop ends when playback stops, the service is gone or
     * seekBar is nulled in onStop; updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 while the bar receives the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isActivityEnabled() {
        // Asks the shared helper whether this screen is enabled, passing none as its key.
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names read from a string array resource for the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41014_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Obtained before anything else, since onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41014_activity_title);

        // The controls bar lives in a ViewStub; NO_ID as the inflated id leaves the inflated root
        // with the id its own layout gives it.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();
            // If nothing was inflated, hide the placeholder.
            if (inflated == null) { placeholder.setVisibility(View.GONE); }
        }

        // Buttons are cached so updatePlayButtons can toggle play and pause without new lookups;
        // every control reports clicks to onClick.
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

        // Fixed size lets the list skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check for saved instance state
        boolean showingInfo = false;
        boolean isGettingInfo = false;
        // Restores track info dialog data, the last failed info URL, refresh flags and the status
        // text written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted; isGettingInfo then lifts the
            // playlist age limit below.
            if (pendingItem != null) { isGettingInfo = true; }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored title text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for start Intent
        Intent intent = getIntent();
        // The start intent is read only on a fresh start, so a recreated activity does not replay
        // its autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index starts playback; the first-track autoplay is off
        // here.
        autoPlayPending = false;

        // Load playlist
        if (!Audio41014_PlaylistManager.isLoadingOrExpanding(this)) {

            // Create initial playlist from stored track arrays
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41014_track_types, R.array.Audio41014_track_files);
            // Runs when the playlist manager is idle. Expandable playlists go to the manager to
            // load and the result arrives as a broadcast; otherwise the playlist is built right
            // here.
            if (playlistExpandable) {
                // Load the saved playlist, but accept any age while track info is shown or being fetched.
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours, the age limit for a saved playlist on an ordinary
                // start.
                loadPlaylist(showingTrackInfo || showingInfo || isGettingInfo ? 0 : 86400000L);
            } else {
                // Builds the playlist from the track resource arrays with the saved shuffle and
                // repeat modes and this class's name as id, then shows it at once since no
                // broadcast will follow.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41014/playlist_351623_214224_41014";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio41014_track_files,
                        R.array.Audio41014_track_titles,
                        R.array.Audio41014_track_descriptions,
                        R.array.Audio41014_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();
                updatePlaylistView();
            }
        } else {
            // If a playlist is currently being loaded, set the refresh action spinner.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the restored values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41014_track_types, R.array.Audio41014_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is shown only while expanding, not during a plain load.
            if (Audio41014_PlaylistManager.isExpanding(this)) {
                setRefreshing();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record rotation state
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null; rotation then stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Tints every control. Color -1 reads the primary color from the toolbar theme, any other
     * value is used as given. The accent is derived from the primary through the theme, or equals
     * it when the theme attribute is missing (id 0), in which case a -1 call also leaves
     * primaryColor as it was.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent color; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary color when their mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls background alone; the text color is always
        // passed on, so -1 there means the theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private static String getEventCategory() {
        // Returns audio_event: the lowercased word plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /** Called when the Activity becomes visible. */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Use an explicit intent to start and bind the service
        if (!serviceBound && !bindPending) {
            // Binds both services once per start. The explicit intent carries the START action and
            // player type 0; bindPending marks the request so a second onStart before the callback
            // does not bind again.
            bindPending = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // The receiver hears every playback broadcast the service sends; AudioServiceReceiver
            // drops those that do not concern this playlist.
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
        
        // Register the set ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            // Listens for the ringtone service's result and error broadcasts.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver reacts to each.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If this playlist is expandable, expand or reload it depending on its status.
        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists, as part of the same check.
            AdHelper.refresh();
            // EXPANDED expands again and returns; SAVED reloads the saved file with a 24-hour age
            // limit; any other status leaves the playlist as it is.
            PlaylistStatus status = Audio41014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /** Called when another Activity takes foreground. */
    @Override
    protected void onPause() {
        super.onPause();
        // Writes list scroll position, playback state and current track index to preferences on
        // each pause; updatePlaylistView scrolls back to the saved position.
        savePlaylistState();
        retaining = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called when the Activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back through the manager unless it is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio41014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the services are unbound, since its background loop reads them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested even if it never completed, matching the bindService
        // call made in onStart or playTrack.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups after a restart; the null seekBar also ends the progressUpdater
        // loop.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred request for it.
        clearRefreshing();
    }

    /** Called when the Activity is finished. */
    @Override
    protected void onDestroy() {
        // Make sure any running async tasks are canceled
        if (infoTask != null) {
            // Cancels an unfinished info fetch and clears the fetch state.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink timer and leaves the time view visible.
        showTrackTitle();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called just before the Activity may be killed. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
        // Let the system do its own saving
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is running; a missing key restores as
        // null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        // Save track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        // Refresh spinner and menu state, so a rotation during expansion keeps the spinner.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /** Called after onCreate if Activity was killed but has now been restarted. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
        // Let the system do its own restoring
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio41014_PlaylistManager to expand the resource track arrays into a playlist and save
     * it as Audio41014_playlist.json. The manager is first given a playlist built with path, modes
     * and id but no addTracks call; the arrays travel as resource ids in the intent. The result
     * returns as PLAYLIST_EXPANDED or ERROR, which clear the spinner set here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41014_PlaylistManager.class);

        // Create expanding playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41014/playlist_351623_214224_41014";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Stored on the manager before startService runs.
        Audio41014_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41014_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41014_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41014_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41014_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41014_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        setRefreshing();
    }

    /** Updates the list view and scroll state.
     * Sets up the list view to start playing the first track when appropriate flags are set. */
    private void updatePlaylistView() {
        // Does nothing before the list exists.
        if (recyclerView == null) { return; }

        // The first call creates the adapter, with this activity filling its context and listener
        // roles and the per-row layout; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio41014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to the previous scroll position (this has to be done after the adapter is set)
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; 0 when none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // For an intent to play a given track, set up the activity to start automatically
        if (currentPlaylist != null && audioService != null) {
            // Autoplay starts a track only when the service is stopped, or paused on a different
            // playlist; playing, or paused on this playlist, is left alone. autoPlayTrack is
            // consumed either way. With the service still null, the flags wait for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay requested: returns without touching the flags.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }

        // Respond to list row selection
        playTrack(position);

        getEventCategory();
        getString(R.string.Audio41014_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41014");
    }

    /**
     * Starts playback of one track: marks it current, checks that the adapter has an item there
     * and that the service exists, hands the service this playlist from position 0 with autoplay
     * off, then sends the play action with TRACK_INDEX. Without a service nothing is started,
     * though the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ) ? null : (AudioItem) adapter.getItem(trackIndex);
        if (item == null) { return; }
        if (audioService == null) { return; }

        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);

        // Dropped so the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // Bind to the service if not yet bound; otherwise refresh the controls.
        if (!serviceBound) {
            bindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
        // which holds the list position.
        return getSharedPreferences(
                "com.dalvitix.dev16.greekaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastStatus) {
        // Applies a repeat mode to service, playlist, icon and stored preference in that order;
        // the toast appears only for non-empty text, so menu choices, which pass null, are silent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before the toast is shown.
                editor.commit();
            }
        }
        if (toastStatus != null && toastStatus.length() > 0) {
            showToast(toastStatus);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastStatus) {
        // Sets the mode on the activity's playlist and on the service's playlist; choosing SHUFFLE
        // also reorders them, while SEQUENTIAL only changes the field here.
        Playlist playlist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when currentPlaylist is null or
            // isSamePlaylist does not match it, so a matching one is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !playlist.isSamePlaylist(currentPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastStatus != null && toastStatus.length() > 0) {
            showToast(toastStatus);
        }
    }

    // Uses the saved repeat mode, falling back to the current playlist or player
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name, defaulting to OFF, and converts it with valueOf, which throws for
        // a name that is not a constant. The playlist and service fallbacks apply only when no
        // preferences object is returned. Example: a stored ONE_TRACK yields ONE_TRACK.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Uses the saved shuffle mode, falling back to the current playlist or player
    private Playlist.ShuffleMode getShuffleMode() {
        // Works as getRepeatMode does, with SEQUENTIAL as the default name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {

        // Remember the list scroll position in the preference manager
        if (layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible, NO_POSITION
            // becomes 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) { firstPosition = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Playback state and current index are stored only when a playlist exists.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate main options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon, or removed when sharing is off.
        if (shareEnabled) {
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

        // If the refresh action is not needed, remove it from the menu
        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            // Kept so setRefreshing can expand it later; a spinner asked for earlier is started
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                setRefreshing();
            }
        }

        // Passes the inflater to the base class's createOptionsMenu to finish the menu.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Check appropriate shuffle mode radio button
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(shuffleId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check appropriate repeat mode radio button
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat off is the default check, and the switch picks the single or all item
                // instead.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem subItem = repeatSubMenu.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
        // Shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.refresh:
            // Saves the scroll position before expanding, so the list can return to it when the
            // new playlist arrives.
            savePlaylistState();
            expandPlaylist();

            getEventCategory();
            getString(R.string.Audio41014_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio41014");
            Analytics.logAction("Audio", "Refresh", null);

            handled = true;
            break;
            
        // Shuffle choices leave handled false, so they are also passed to
        // super.onOptionsItemSelected after the mode is set.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        // Repeat choices act only when a playlist exists; otherwise they fall through to the
        // superclass.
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
            // Stop playing song
            if (audioService != null) {
                // Stop goes through the service's own stop action.
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
            break;
            
        case R.id.share:
            // Share text is chosen in order: the service's now-playing text, unless it is the
            // no_track placeholder, plus the URI of a remote item; else the playlist's current
            // item through buildShareText; else a name from TrackNames. Example: now playing Track
            // A from a remote item with URI U gives listening_to of Track A, then a space and U.
            String trackInfo = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += currentItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                AudioItem currentItem = currentPlaylist.getCurrentItem();
                trackInfo = buildShareText(currentItem);
            }
            // Falls back to the name TrackNames gives for selectedIndex when nothing else produced
            // text.
            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to,
                        TrackNames.getName(this, selectedIndex));
            }
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
            startActivity(sharingIntent);
            handled = true;
            break;
            
        default:
            break;
        }
        
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and its playlist matches currentPlaylist by
        // isSamePlaylist; playback broadcasts and controls use it to ignore other playlists.
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        
        // No playlist or an invalid index leaves the menu empty, without even a header.
        if (currentPlaylist == null) { return; }
        if (!currentPlaylist.isValidIndex(itemIndex)) { return; }

        AudioItem item = currentPlaylist.getItem(itemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry stores the action in its group id and the track index in its item id;
            // onContextItemSelected reads both back.
            menu.add(GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_ID_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_ID_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ID_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids naming the action of a context menu entry; onContextItemSelected switches on them.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_SKIP_TO_START = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set by onCreateItemContextMenu; -1 marks an entry that is
        // not a track action.
        int index = item.getItemId();

        if (index == -1) { return super.onContextItemSelected(item); }

        switch (item.getGroupId()) {
        case GROUP_ID_TRACK_INFO:
            if (currentPlaylist != null) {
                AudioItem trackItem = currentPlaylist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    // The fetch itself starts in onPrepareDialog, which reads pendingItem when the
                    // progress dialog is shown.
                    pendingItem = trackItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;

        case GROUP_ID_RINGTONE:
            // Setting a ringtone needs write-settings access first, then storage permission; the
            // type is carried through both prompts.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSet(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            return true;

        case GROUP_ID_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSet(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            return true;

        case GROUP_ID_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSet(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            return true;

        case GROUP_ID_SHARE:
            if (contextShareEnabled) {
                // Shares one row's item; a missing playlist or item is reported with a toast and
                // nothing is sent.
                Intent sharingIntent = null;
                if (currentPlaylist != null) {
                    AudioItem currentItem = currentPlaylist.getItem(index);
                    if (currentItem != null) {
                        String trackInfo = buildShareText(currentItem);
                        if (trackInfo.length() == 0) {
                            trackInfo = getString(R.string.listening_to,
                                    TrackNames.getName(this, selectedIndex));
                        }
                        sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            return true;

        case GROUP_ID_DOWNLOAD_AND_PLAY:
            // Downloads a remote, non-live item and plays it when done. A PLAY intent for
            // AudioService carries the track, player type 0, playlist id, manager prefix, title
            // and a pending load intent for the saved playlist; it is wrapped in a PendingIntent
            // that the cache service is given for after the download.
            if (currentPlaylist != null) {
                AudioItem downloadingItem = currentPlaylist.getItem(index);
                if (downloadingItem != null &&
                        downloadingItem.isRemote() &&
                        !downloadingItem.type.isLiveStream()) {
                    // Separate IdGenerator codes keep the two PendingIntents from matching and
                    // replacing each other.
                    int requestCode = IdGenerator.next();

                    Playlist playlist = currentPlaylist;
                    String trackTitle = downloadingItem.title;

                    final Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio41014_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio41014_PlaylistManager.createLoadIntent(this, "Audio41014_playlist.json");
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // With the cache service bound it is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    downloadingItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", downloadingItem.uri);
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(serviceIntent);
                        }

                        getEventCategory();
                        getString(R.string.Audio41014_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41014");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;

        case GROUP_ID_DOWNLOAD:
            // Plain download of a remote, non-live item, without autoplay.
            if (currentPlaylist != null) {
                AudioItem downloadItem = currentPlaylist.getItem(index);
                if (downloadItem != null && downloadItem.isRemote() &&
                        !downloadItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(downloadItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", downloadItem.uri);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            return true;

        case GROUP_ID_CANCEL_DOWNLOAD:
            // Cancelling needs the bound service; there is no intent fallback.
            if (currentPlaylist != null && cacheService != null) {
                AudioItem cancelingItem = currentPlaylist.getItem(index);
                if (cancelingItem != null) {
                    cacheService.cancelDownload(cancelingItem.uri);
                }
            }
            return true;

        case GROUP_ID_PLAY:
            // Both play and skip-to-start restart the track from position 0 through playTrack.
            playTrack(index);

            getEventCategory();
            getString(R.string.Audio41014_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio41014");

            return true;

        case GROUP_ID_SKIP_TO_START:
            playTrack(index);

            getEventCategory();
            getString(R.string.Audio41014_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio41014");

            return true;

        case GROUP_ID_PAUSE:
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            if (audioService != null && currentPlaylist != null) {
                boolean isPlaying =
                        isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            return true;

        case GROUP_ID_STOP:
            if (audioService != null && currentPlaylist != null) {
                boolean isPlayingCurrentTrack =
                        isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(index);
                if (isPlayingCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            return true;

        case GROUP_ID_REWIND:
            // Rewinds the playing track by seeking to 0 and resets the track's stored cache
            // progress to 0; the list is redrawn only when one of those happened.
            if (audioService != null && currentPlaylist != null) {
                boolean rewound = false;
                boolean isPlayingCurrentTrack =
                        isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(index);
                if (isPlayingCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(
                                currentPlaylist.getUri(index), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(
                            currentPlaylist.getUri(index), 0);
                    rewound = true;
                }
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case GROUP_ID_DELETE:
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            if (currentPlaylist != null) {
                AudioItem deletingItem = currentPlaylist.getItem(index);
                if (deletingItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(deletingItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", deletingItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            return true;

        default:
            break;
        }
        
        // Someone else's context menu item
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of a ringtone request, after write-settings access. Types 1, 2 and 3 come from
     * the context menu and map to ringtone types 1, 2 and 4 for setAsRingtone; the type also
     * serves as the permission request code so onRequestPermissionsResult can map it back.
     */
    private void requestStorageAndSet(int type, int index) {

        // Remember the pending request while permissions are requested
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Request storage permission, with an explanation first if needed.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so the result lands
                                        // in the matching case.
                                        ActivityCompat.requestPermissions(Audio41014.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: type 3, for example, becomes ringtone type 4, the alarm
            // sound, and the pending state is cleared.
            switch (type) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {

        // Explain why the permission is needed; both buttons report to the click listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
            // Request codes 1 to 3 match the types passed to requestPermissions; a denied or empty
            // result sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared after every result, including codes handed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of a ringtone request: shows a rationale and, on OK, opens the system
     * write-settings screen for this package. The answer comes back in onActivityResult, which
     * rechecks access and continues to requestStorageAndSet.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        // Remember the pending request while the settings permission is requested
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Write access counts as granted below VERSION_CODES.M; from M on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Finishes a track info fetch and may run off the main thread, so it clears the fetch state at
     * once and posts the dialog work to the handler. Null metadata, or the instance
     * ShoutcastInfo.empty() returns (compared by reference), shows the item title alone; otherwise
     * title A and song B give A, two line separators, then B, and status, listener and bitrate
     * lines fill the stream section.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) { return; }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info dialog is shown.
                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                    infoTitle = item.title;
                    infoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                }
                // Artist, album and year are blank here, so onPrepareDialog hides their sections.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_ID_TRACK_INFO);
                // The analytics label records whether the URL differs from lastFailedUrl.
                if (isNewTrackInfo(item.uri)) {
                    Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    return;
                }
                Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
            }
        });
    }

    private boolean isNewTrackInfo(String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastFailedUrl.
        boolean isNewUrl = (url != null && !url.equals(lastFailedUrl));
        return isNewUrl;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog;
        switch (id) {
        // Inflates the info layout and keeps it in trackInfoView; OK and cancel both clear
        // showingTrackInfo so a recreated activity does not show it again.
        case DIALOG_ID_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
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

        case DIALOG_ID_GETTING_TRACK_INFO:
            // Indeterminate progress shown while info is fetched. Cancelling it cancels the task
            // and removes the dialog so the next request builds a fresh one; with no task running,
            // only the normal cancel happens.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
        case DIALOG_ID_TRACK_INFO: {
            // Fills the dialog only when it should be showing. Each section's heading, divider and
            // text are hidden together when its value is null or empty and shown when it has text.
            if (!showingTrackInfo || trackInfoView == null) { break; }
            TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (infoTextView != null) {
                if (infoTitle != null && infoTitle.length() > 0) {
                    infoTextView.setText(infoTitle);
                } else {
                    infoTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View infoHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            View infoLineView = trackInfoView.findViewById(R.id.artist_line);
            infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (infoArtist == null || infoArtist.length() <= 0) {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.GONE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.GONE); }
                if (infoTextView != null) { infoTextView.setVisibility(View.GONE); }
            } else {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.VISIBLE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.VISIBLE); }
                if (infoTextView != null) {
                    infoTextView.setText(infoArtist);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            }
            infoHeaderView = trackInfoView.findViewById(R.id.album_heading);
            infoLineView = trackInfoView.findViewById(R.id.album_line);
            infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (infoAlbum == null || infoAlbum.length() <= 0) {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.GONE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.GONE); }
                if (infoTextView != null) { infoTextView.setVisibility(View.GONE); }
            } else {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.VISIBLE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.VISIBLE); }
                if (infoTextView != null) {
                    infoTextView.setText(infoAlbum);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            }
            infoHeaderView = trackInfoView.findViewById(R.id.year_heading);
            infoLineView = trackInfoView.findViewById(R.id.year_line);
            infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (infoYear == null || infoYear.length() <= 0) {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.GONE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.GONE); }
                if (infoTextView != null) { infoTextView.setVisibility(View.GONE); }
            } else {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.VISIBLE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.VISIBLE); }
                if (infoTextView != null) {
                    infoTextView.setText(infoYear);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            }
            // shoutcast line
            infoHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.GONE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.GONE); }
                if (infoTextView != null) { infoTextView.setVisibility(View.GONE); }
            } else {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.VISIBLE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.VISIBLE); }
                if (infoTextView != null) {
                    infoTextView.setText(infoShoutcast);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            }
            // description line
            infoHeaderView = trackInfoView.findViewById(R.id.description_heading);
            infoLineView = trackInfoView.findViewById(R.id.description_line);
            infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (infoDescription == null || infoDescription.length() <= 0) {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.GONE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.GONE); }
                if (infoTextView != null) { infoTextView.setVisibility(View.GONE); }
            } else {
                if (infoHeaderView != null) { infoHeaderView.setVisibility(View.VISIBLE); }
                if (infoLineView != null) { infoLineView.setVisibility(View.VISIBLE); }
                if (infoTextView != null) {
                    infoTextView.setText(infoDescription);
                    infoTextView.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // The scroll is posted so it runs after the dialog has been laid out; it
                        // happens only when the description section has text.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            break;
        }

        case DIALOG_ID_GETTING_TRACK_INFO: {
            final AudioItem item = pendingItem;
            // A missing item can happen when the dialog is restored with no pending fetch. The
            // dialog is removed, with a toast saying the track info could not be had, in a posted
            // runnable because it cannot be removed while it is still being prepared.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio41014_UnableToGetInfoRunnable(this));
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            // Live streams fetch stream metadata with MetadataTask unless the URL matches
            // lastFailedUrl, in which case the info shows at once with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewTrackInfo(item.uri)) {
                    pendingItem = item;
                    MetadataTask.LoadListener listener = new Audio41014_DownloadTrackInfoListener(this, item);
                    MetadataTask task = new MetadataTask(listener);
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    loadTrackInfo(item, ShoutcastInfo.empty());
                }
                break;
            }

            // Other items read embedded metadata: assets through a file descriptor from the asset
            // manager, anything else by URI.
            pendingItem = item;
            MetadataListener listener = new Audio41014_MetadataTrackInfoListener(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                infoTask = task;
                try {
                    String relativePath = item.uri;
                    // The playlist folder is prefixed unless it is null or empty: folder f with
                    // uri a.mp3 opens f/a.mp3.
                    String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                    String canonicalPath = folder == null || "".equals(folder) ?
                            relativePath :
                            folder + "/" + relativePath;
                    task.execute(getAssets().openFd(canonicalPath));
                } catch (IOException e) {
                    // A missing asset clears the fetch state and posts an error runnable, since
                    // the dialog is still being prepared here.
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio41014_TrackInfoErrorRunnable(this, item));
                    }
                }
            } else {
                FileInfoLoader task = new FileInfoLoader(listener);
                infoTask = task;
                task.execute(item.uri);
            }
            break;
        }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Back from the write-settings screen: continues to the storage step only if access is
            // now granted and a request is still pending; otherwise drops the request.
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager pm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as telephony when no TelephonyManager is returned or the phone type is anything
        // but NONE.
        return (pm == null || TelephonyManager.PHONE_TYPE_NONE != pm.getPhoneType());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for ringtone type 1, that the device has telephony;
     * each failure shows a toast and stops. Then SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {

        // For tasks that need storage access, check whether storage exists and is accessible.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check that there is a current playlist
        if (currentPlaylist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check that selected item is valid in the current playlist
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(index)) {
            item = currentPlaylist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot be used as a ringtone
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check that we're not trying to set as a ringtone on a WiFi-only device
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds title (artist, album, year) with only the parts present, comma-separated, then a
     * space and the URI for remote items; with no title, the URI alone. The result is wrapped in
     * listening_to, so even a null item gives listening_to with an empty argument. Example: title
     * T, artist A, year Y and no album give T (A, Y).
     */
    private String buildShareText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                trackInfo = trackTitle;
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and sends the play action for the current
                // index, or 0 without a playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventCategory();
                getString(R.string.Audio41014_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41014");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist; otherwise they
            // only move the playlist's current index and redraw the list, or show a toast when
            // there is no playlist.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each.
            switch (getRepeatMode()) {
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

    /**
     * Expands the refresh action into its spinner, or records progressPending so
     * onCreateOptionsMenu does it once the menu exists.
     */
    private void setRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    private void clearRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the controls from the service. When the service plays this playlist, the seek bar
     * is enabled with the track's duration as maximum, times and title are set, the progress loop
     * starts if playing, and the play/pause pair follows the service. Otherwise everything resets
     * to 0:00 and the no_track title, blinking stops and the list redraws.
     */
    private void updateControls() {
        // Looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) { return; }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when the title view is not
                // cached, no status exists, or the status is the no_track placeholder.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position or duration of -1 is shown as 0:00.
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
            // Set again on each call. Only user drags seek, and only while the service still plays
            // this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTrackTitle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load Audio41014_playlist.json if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.action.LOAD", null,
                this, Audio41014_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41014_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.action.SAVE", null,
                this, Audio41014_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41014_playlist.json");
        // currentPlaylist is stored on the manager before the SAVE intent is sent; only the file
        // name travels in the intent.
        Audio41014_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this playlist; in every other case play shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) { return; }
        // SHUFFLE keeps the current drawable and switches to the primary tint; every other mode
        // resets the shuffle drawable with the accent tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) { return; }
        // Repeat-one gets its own drawable; ONE_TRACK and ALL_TRACKS end in the primary tint,
        // since the last setColorFilter call is the one kept, and OFF uses the accent.
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once and its text replaced on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Time views are looked up on first use and cached.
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
        // statusText is stored even when the view is missing, so saved state and later comparisons
        // still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showTrackTitle() {
        // Stops blinking and leaves the time visible; does nothing until the time view has been
        // looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Matches the given playlist with the one held by the audio service and hands it over
    private void syncWithService(Playlist playlist) {
        // When the service's playlist does not equal currentPlaylist but isSamePlaylist matches
        // the given one, the current index is carried over: the service playlist's index if it
        // points at the item being played, else that item's position in the given playlist by
        // identity, then by URI. An index that is not valid leaves the given playlist's own. A
        // service playlist that does not match ends the method without handing anything over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Playback state follows the service before the playlist is handed to it from
                // position 0.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Empty override, so the base class's handling for this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts, which are how loaded or expanded playlists reach this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // samePlaylist is worked out before currentPlaylist is replaced, so it compares
                // the service with the old playlist; a service without a playlist counts as a
                // match.
                boolean samePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, is synced with the service,
                    // shown and saved back; the service then gets it again if it held the old one.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithService(currentPlaylist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio41014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Works as loading does, but without the save call, since the expand request
                    // already asked for saving; the spinner is cleared even when no playlist came
                    // back.
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithService(currentPlaylist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                clearRefreshing();

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; the status must name a PlaylistStatus
                // constant or valueOf throws.
                String playlistStatus = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        clearRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingCurrentPlaylist()) { return; }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string, null included.
                String state = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the pause button early, stops blinking and resets the position;
                // Stopped resets the position and blanks the title unless it is the placeholder;
                // Playing refreshes all controls; Paused shows play and starts blinking.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    showTrackTitle();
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
                    updatePlayButtons(false);
                    showTrackTitle();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateControls();
                    updatePlayButtons(true);
                    showTrackTitle();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and the title is not already the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title text.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records for each playlist item in turn on a background thread until
     * cancelled: clears download flags whose file is gone, confirms or resets DOWNLOADED items,
     * requests automatic downloads, and marks playing or paused state from the service. It returns
     * whether anything changed so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
    
        Audio41014 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            boolean changed = false;
            // Nothing is checked without both a playlist and the cache service.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, each row is compared against AudioItem.empty(), so no
                    // row matches as current.
                    AudioItem nowPlayingItem = (!samePlaylist) ? AudioItem.empty() : activity.audioService.getCurrentItem();
                    int count = activity.currentPlaylist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.currentPlaylist.getItem(ii);
                        if (item == null) { continue; }
                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(nowPlayingItem);
                        boolean modifyCacheItem = activity.cacheService.isReady(url);
                        if (modifyCacheItem) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // A file counts only if offline caching is enabled and the named
                                // file exists: with caching off, a downloaded flag is cleared even
                                // if the file is there.
                                boolean fileExists =
                                        offlineEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        offlineEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued remote non-live items are requested;
                            // PLAYING or STREAMING marks on rows other than the current track
                            // become STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !currentTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (samePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only file presence is reconciled.
                    int count = activity.currentPlaylist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.currentPlaylist.getItem(ii);
                        if (item == null) { continue; }
                        String url = item.uri;
                        boolean modifyCacheItem = activity.cacheService.isReady(url);
                        if (modifyCacheItem) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists =
                                        offlineEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        offlineEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag goes back to the main thread for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (isCancelled() || !changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
}
