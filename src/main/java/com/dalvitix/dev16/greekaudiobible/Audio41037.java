/*
 * Shows a playlist of audio tracks in a list with player controls, and drives a separately running
 * AudioService that does the playback. User actions become start-service intents to that service.
 * Its state comes back as local broadcasts, which AudioServiceReceiver turns into seek bar, time
 * and title updates. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio41037_PlaylistManager, whose broadcasts let PlaylistManagerReceiver swap in the
 * new playlist and hand it to the service. onStart binds both services and registers the
 * receivers; onStop reverses each step. Context-menu choices lead to sharing, a two-dialog
 * track-info fetch, or setting a ringtone through write-settings and storage permission round
 * trips that carry the choice in pendingRequestCode and pendingItemId.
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
 * Implements the adapter's click and context-menu listener interfaces, so row taps and
 * long-presses in the RecyclerView call back into this activity with the row position.
 */
public class Audio41037 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {


    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41037_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isActivityEnabled asks it
     * about this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set from the binder when the audio connection completes and cleared in onDestroy; until then
     * most methods skip service work, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by the cache connection callbacks; the cache service reference itself is
     * checked for null before each use instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync started while visible cannot post its result to a
     * stopped activity.
     */
    private Audio41037.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Starts at -1; both share paths pass it to TrackNames.getName as a last resort when no other
     * share text could be built.
     */
    int selectedPosition = -1;
    /**
     * True while the track-info dialog (id 2) is open; saved across recreation, and in onCreate it
     * selects a max age of 0 instead of one day for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is shown; it is
     * parcelled into saved state, and its presence on restore sets hadTrackInfo in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata, asset or file info task; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the metadata download and goes straight to
     * an empty Shoutcast result; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, track 0 starts once both the playlist and the service are
     * available, and the flag is then cleared so it happens only once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action was
     * removed; startRefresh and stopRefresh expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh requested before the menu existed, so onCreateOptionsMenu can start the
     * progress view once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The activity's playlist; it may be replaced by the service's own instance when both describe
     * the same playlist, so the two then share one current index.
     */
    private Playlist playlist;
    private TrackInfoTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Preferences file for repeat and shuffle modes; the list scroll position uses getPreferences
     * instead, a different per-activity file.
     */
    protected static final String PREFS_NAME = "com.dalvitix.dev16.greekaudiobible.AudioActivity";
    private static final String P_REPEAT_MODE = "REPEAT_MODE";
    private static final String P_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemId the playlist position while a permission dialog or the settings screen is
     * open; -1 in both means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick repeated toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between the connected and disconnected callbacks; bindingPending is set
     * when bindService is called so onStart cannot bind twice before the callback arrives, and
     * onStop uses either flag to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkState = false;
    /**
     * Created with the activity on its thread; showTrackInfo and the dialog error paths post UI
     * work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; onServiceConnected or
     * updateAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The service connection that lets us interact with the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef; later steps check audioService for
        // null instead of relying on this lookup having succeeded.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service already paused on this same playlist makes the current time blink at once,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if ((audioService != null)
                    && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists: if the service holds a non-empty playlist that
            // isSamePlaylist accepts, the activity adopts the service's instance and gives it to
            // the adapter; otherwise the activity's playlist is handed to the service. Both
            // branches zero startPosition and turn auto play off so the handover itself starts
            // nothing.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack wins over pendingAutoPlay; both are cleared after use
                // so a later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache service is reached the same way as the audio service, through the binder's
        // serviceRef.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared "audio_cache.dat" file is selected before this screen's own cache
                // file is loaded and merged, in that order.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41037_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping trackInfoLoader along with the flag leaves no loader tied to the lost
            // service.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; it is started when playback
     * is Paused, and stopBlinking stops it and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the SeekBar position while playing
     */
    private Runnable progressUpdater = new Runnable() {

        // Reads the service position into the seek bar and time label, then reposts itself after
        // 1000 ms only while the service reports playing, so the loop ends by itself on pause or
        // stop and refreshPlayerUi restarts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Run again after a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the controls, restores saved state, then obtains the playlist by one of three routes
     * before loading ads and applying colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41037_activity_title);

        // The stub is replaced by the music_controls layout; setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout, which applyColors(int, int) later looks
        // up.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often; the other buttons only need their click listener.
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

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so adapter updates need no full relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress at save time, which later forces a
        // max age of 0 on the playlist load.
        boolean hadTrackInfo = false;
        // Each key read here is written by onSaveInstanceState under the same name, so renaming
        // one side breaks restoration.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hadTrackInfo = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras that may be present:
        // * int "AutoPlayTrack" If present, it's the track index to auto play when playlist loads.
        // * boolean "fromNotification"
        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is neither loading nor expanding, an expandable playlist is loaded (max
        // age 86400000 ms, one day, or 0 when track info was involved) and one that isn't
        // expandable is built directly from resource arrays. If the manager is busy, only the
        // expandable flags are set and, during expansion, the refresh progress shown; the result
        // then arrives through PlaylistManagerReceiver.
        if (!Audio41037_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition stores the expandable result in
            // playlistExpandable and tests it in one step.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio41037_track_types, R.array.Audio41037_track_files)) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo) && (!hadTrackInfo) ? 86400000L : 0L);
            } else {
                // Direct build: the expander gets the resource arrays plus the stored shuffle and
                // repeat modes, and the activity class name as the playlist id, then the adapter
                // is filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41037/playlist_351623_214224_41037";
                Playlist.PlaylistExpander filesExpander = expander.addTracks(this, R.array.Audio41037_track_files,
                        R.array.Audio41037_track_titles,
                        R.array.Audio41037_track_descriptions,
                        R.array.Audio41037_track_types);
                filesExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                filesExpander.shuffleMode = getShuffleMode();
                filesExpander.repeatMode = getRepeatMode();
                filesExpander.id = this.getClass().getName();
                playlist = filesExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41037_track_types, R.array.Audio41037_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41037_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Look up the AdView as a resource and load a request.
        AdHelper.loadAd(this, adLayout);

        // Records the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * primary == -1 is a sentinel: the color then comes from the toolbar theme's text color, or
     * stays at its previous value without a theme. Since -1 equals 0xFFFFFFFF, passing opaque
     * white also takes this branch.
     */
    private void applyColors(int primary) {
        if (primary == -1) {
            int tbTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                Context primaryInverse = ThemeUtils.getThemedContext(this, tbTheme);
                primaryColor = ThemeUtils.getTextColor(primaryInverse);
            }
        } else {
            primaryColor = primary;
        }
        // The secondary color starts equal to the primary and is replaced by the theme's secondary
        // color only when a toolbar theme exists.
        secondaryColor = primaryColor;
        int tbTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            Context primaryInverse = ThemeUtils.getThemedContext(this, tbTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(primaryInverse, primaryColor);
        }

        // Playback buttons, title and time labels use the primary color; the shuffle and repeat
        // indicators use the secondary one, which updateShuffleIcon and updateRepeatIcon later
        // swap to primary when a mode is active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls background untouched; the primary value is passed on,
     * where -1 again means the theme color.
     */
    @Override
    protected final void applyColors(int background, int primary) {
        if (background != -1) {
            controlsBackgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(primary);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services once per start and registers three local receivers, each only if not
     * already registered; onStop unbinds and unregisters every one of them, keeping the pairs
     * balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingPending) {
            // bindingPending is set before binding so a second onStart before the connection
            // callback does not bind again.
            bindingPending = true;
            final Intent audioIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is always bound together with the audio service, which is why
            // onStop unbinds both under the same condition.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver handles state, now-playing text, position, track and error broadcasts
        // from the service.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects, this shows the disabled controls and the no-track title.
        refreshPlayerUi();
    }

    /**
     * For an expandable playlist the manager's status decides the next step: EXPANDED runs another
     * expansion, SAVED reloads the file if it is under one day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio41037_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Saves the list scroll position and current track on every pause, so updateAdapter can
     * restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * background work, unbinds, unregisters and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio41037_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens even when only bindingPending is set, because bindService was already
        // called in that case.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again by refreshPlayerUi and setTrackTitle, so nulling them
        // forces a fresh lookup on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * The track-info task is cancelled before super.onDestroy so it cannot post into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores; the track-info scroll offset is captured only while
     * the dialog is showing, otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Builds an empty playlist shell with path, modes and id, stores it as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it to
     * "Audio41037_playlist.json". The manager's static current playlist must be set before
     * startService so the service finds it; completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        final Intent refreshIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41037_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41037/playlist_351623_214224_41037";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audio41037_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41037_track_files);
        refreshIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41037_track_titles);
        refreshIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41037_track_descriptions);
        refreshIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41037_track_types);
        refreshIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41037_playlist.json");
        refreshIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh progress view starts now and is stopped by PlaylistManagerReceiver on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startService(refreshIntent);

        startRefresh();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position and runs any pending auto play.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41037));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is the first fully visible row written by savePlaylistState; it defaults to
        // 0.
        SharedPreferences savedValues = this.getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            int saved = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saved);
            }
        }
        // Auto play never interrupts other playback: it starts only when the service is stopped,
        // or paused on a different playlist. For example, a service paused on this same playlist
        // skips the play call, yet autoPlayTrack is still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!playlistsMatch))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                return;
            } else {
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!playlistsMatch))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio41037_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41037");
    }

    /**
     * Sets the playlist's current index, gives the playlist to the service and sends its play
     * action with the track index.
     */
    private void playTrack(int trackId) {

        // The index changes before the item lookup, so an index with no adapter item still moves
        // the current index and then returns without playing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackId) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            resumeIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackId);
            startService(resumeIntent);
            // Nulling the title view makes refreshPlayerUi take the title from the service's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound, binding with the same intent lets onServiceConnected
            // refresh the UI; otherwise it is refreshed right away.
            if (!serviceBound) {
                bindingPending = true;
                bindService(resumeIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return (getSharedPreferences(PREFS_NAME, MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it; commit writes
     * the preference synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastStr) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(P_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastStr != null) && (toastStr.length() > 0)) {
            showToast(toastStr);
        }
    }

    /**
     * The activity playlist is shuffled when SHUFFLE is chosen. The service's playlist is
     * reshuffled only when there is no activity playlist or hasSameOrder says its order differs
     * from the activity's, then the icon and preference are updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastStr) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(P_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastStr != null) && (toastStr.length() > 0)) {
            showToast(toastStr);
        }
    }

    /**
     * The stored name is parsed with valueOf, which never yields null and throws on an unknown
     * name, so the fallback chain below runs only when getPlayerPrefs returns null. With no stored
     * value the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString(P_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle preference; with nothing stored the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString(P_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its playback state name and
     * current index; nothing is written without a layout manager.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // NO_POSITION, for instance when no row is fully visible, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        pos = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", pos);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed entirely; the refresh item exists only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed is started here, once refreshItem is
        // available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu choices are handled here and passed to super when not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle choices set handled to false, so super.onOptionsItemSelected also
            // receives them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus the item's
                // uri when remote, then the playlist's current item via buildShareText, then
                // TrackNames.getName for selectedPosition.
                String shareStr = "";
                // A now-playing text equal to the no_track string is not shared.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String track;
                    track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0)
                            && (!track.equals(getString(R.string.no_track)))) {
                        shareStr = getString(R.string.listening_to, track);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareStr.length() > 0) {
                                shareStr += " ";
                            }
                            shareStr += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track, and only when the playlist has a
                    // current index other than -1.
                    shareStr = buildShareText(playlist.getCurrentItem());
                }
                if (shareStr.length() == 0) {
                    shareStr = getString(R.string.listening_to, TrackNames.getName(this, selectedPosition));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll state before expanding so the list returns to the same rows when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio41037_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41037");
                Analytics.logAction("Audio", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True whenever the service's playlist is the same as this activity's, whether playback is
     * running, paused or stopped; controls and receivers use it to ignore playback from other
     * screens.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id encodes the playlist position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the other entries depend only
                // on the enable flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasTelephony, which is true when the device reports a
            // phone type.
            if (ringtoneEnabled && hasTelephony()) {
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
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position; -1 as item id
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent;
        String shareStr;
        AudioItem audioItem;

        switch (item.getGroupId()) {

            // Groups 1 to 3 need write-settings permission first; when it is missing,
            // requestWriteSettings stores the request and onActivityResult continues to the
            // storage step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // The share entry shares the tapped row rather than the current track, with a toast
            // when the playlist or item is missing.
            case 4:
                if (shareEnabled) {
                    shareStr = null;
                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            shareStr = buildShareText(audioItem);
                            if (shareStr.length() == 0) {
                                shareStr = getString(R.string.listening_to, TrackNames.getName(this, selectedPosition));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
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

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch for gettingTrackItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups the menu built above does not use are dispatched by a second switch; unknown
            // ones go to super.
            default:
                switch (item.getGroupId()) {
                    case 14:
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio41037_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41037");
                        break;

                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio41037_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41037");
                        break;

                    // Pause and stop act only when this row is the current index of the playlist
                    // the service is playing, so acting on another row does nothing.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean startPlay = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                            if (startPlay) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent resumeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(resumeIntent);
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean stopPlay = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                            if (stopPlay) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent resumeIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(resumeIntent);
                            }
                        }
                        break;

                    // Resets the saved playback progress for the row's uri to 0, seeking the
                    // service too when the row is playing, and redraws the list when anything
                    // changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean seekPlay = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                            boolean changed = false;
                            if (seekPlay) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when the service is not bound.
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Downloads a remote, non-live item and plays it afterwards: the cache service
                    // receives a PendingIntent carrying the play request, which itself carries a
                    // PendingIntent that reloads the playlist file.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own IdGenerator code; PendingIntents
                                // with the same request code and an equal intent resolve to one
                                // shared instance, so a fixed code could reuse an older request's
                                // extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent autoPlaySvcIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                autoPlaySvcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemId);
                                autoPlaySvcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoPlaySvcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoPlaySvcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio41037_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlaySvcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                                }

                                // The nested load intent lets the play request reload
                                // "Audio41037_playlist.json" through the playlist manager.
                                Intent playlistLoadIntent = Audio41037_PlaylistManager.createLoadIntent(this,
                                        "Audio41037_playlist.json");

                                autoPlaySvcIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                playlistLoadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                        autoPlaySvcIntent, 0);
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        // With the cache service bound the download starts
                                        // directly; otherwise the same request goes out as a
                                        // DOWNLOAD intent with the auto-play flag and intent as
                                        // extras.
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio41037_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio41037");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Downloads a remote, non-live item without auto play.
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    /**
     * Records the request, then either asks for storage permission (with a rationale dialog when
     * Android suggests one) or, if already granted, sets the sound at once. A permission request
     * ends in onRequestPermissionsResult, which reads pendingItemId.
     */
    private void ensureStoragePermission(int requestCode, final int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests permission with pendingRequestCode, so the result
            // arrives with the same group code; cancel or dismissal clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41037.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same codes used as
            // menu groups.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the sound for the stored position when the first result is granted; pending values are
     * cleared in every branch, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks the permission again and continues to the storage step, while
     * declining clears the pending values.
     */
    private void requestWriteSettings(int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called with the fetched result; the task fields are cleared at once, and the dialog swap
     * runs through the handler on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // counts as having no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows as offline, any other as online; listener counts and
                        // bitrate follow, one per line.
                        int resId = info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        trackInfoShoutcast = getString(resId) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the uri differed from lastBadHtml.
                    if (isNewTrackHtml(item.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewTrackHtml(String trackUrl) {
        return ((trackUrl != null) && (!trackUrl.equals(lastBadHtml)));
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched; the
     * content of both is set in onPrepareDialog, which runs on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog so the next showDialog(3) creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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
     * For id 2 the dialog is filled from the trackInfo fields; for id 3 the fetch for
     * gettingTrackItem begins.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Content is filled only while showingTrackInfo is set; title falls back to the
            // no-title string when empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, stream info, description) shows
                // heading, divider and text together only when its string is non-empty, and hides
                // all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description text is laid
                        // out; scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata from the uri; other items read file tags either
            // from an app asset or from the uri as a file path.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml shows an empty result at once instead of
                    // downloading again.
                    if (isNewTrackHtml(item.uri)) {
                        gettingTrackItem = item;
                        MetadataTask downloader = new MetadataTask(new Audio41037_DownloadTrackInfoListener(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    MetadataListener callback = new Audio41037_MetadataTrackInfoListener(this, item);
                    // Asset paths are prefixed with the playlist folder when it is set; for
                    // example folder "audio" and uri "track1.mp3" open "audio/track1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task fields are cleared and an
                            // error runnable is posted instead of the dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio41037_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items are read by FileInfoLoader from the uri.
                        FileInfoLoader fileInfoTask = new FileInfoLoader(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so an error runnable is posted and
                // logged.
                if (handler != null) {
                    handler.post(new Audio41037_UnableToGetInfoRunnable(this));
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request 50 is the write-settings screen: if permission now exists and a choice is pending,
     * the storage step runs; otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                        ensureStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is available or it reports a phone type other than NONE.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }

        return false;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony when a ringtone is requested; each failure shows its own toast. Only
     * then does SetRingtoneService get the item, folder and type.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {

        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent;
                            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeName(int ringtoneType) {
        int typeStrResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStrResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStrResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStrResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(typeStrResId));
    }

    /**
     * Formats the item as title, extra details in parentheses, then the uri for remote items, and
     * wraps the result in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareStr = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if ((track != null) && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Details are comma-separated in album, artist, year order, with missing ones
                // skipped. For example title "Song", album "Album" and artist "Artist" with no
                // year give "Song (Album, Artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    shareStr = track + " (";
                    if (hasAlbum) {
                        shareStr += album;
                        if (hasArtist) {
                            shareStr += ", " + artist;
                        }
                        if (hasYear) {
                            shareStr += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareStr += artist;
                        if (hasYear) {
                            shareStr += ", " + year;
                        }
                    } else {
                        shareStr += year;
                    }
                    shareStr += ")";
                } else {
                    shareStr = track;
                }
                if (audioItem.isRemote()) {
                    if (shareStr.length() > 0) {
                        shareStr += " ";
                    }
                    shareStr += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, the wrapped text is built
                // from an empty string.
                String url = audioItem.uri;
                if ((url != null) && url.length() > 0) {
                    shareStr = audioItem.uri;
                }
            }
        }
        shareStr = getString(R.string.listening_to, shareStr);

        return shareStr;
    }

    /**
     * Buttons act through the service when it holds this playlist; prev and next otherwise only
     * move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        final int id = v != null ? v.getId() : View.NO_ID;

        // Play hands this playlist to the service and sends the play action with the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio41037_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41037");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another playlist is playing, prev and next change only the selected row and
            // send nothing to the service.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and clears any deferred start request.
     */
    private void stopRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service; they are enabled only when the service holds
     * this playlist, otherwise reset to the no-track state.
     */
    private void refreshPlayerUi() {

        // The seek bar is looked up again on each call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the Progress Bar max to the duration of the audio file
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or the current
                    // status is empty or no_track, so text set by a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormat.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop starts only while playing; progressUpdater stops reposting
                    // itself after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it holds this playlist, yet the time
                // label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // if the player is not null and the user was the one who changed it
                        if ((fromUser) && (audioService != null)) {
                            // Seek when this playlist is the one playing
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                        // Do nothing
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Resets every control and redraws the list so rows do not keep a playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is under maxAge milliseconds old; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.action.LOAD", null,
                this, Audio41037_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41037_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's static current playlist is set before the service starts, so the SAVE request
     * writes this activity's playlist.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.action.SAVE", null,
                this, Audio41037_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41037_playlist.json");
        Audio41037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when keepPause is true and the service holds this playlist;
     * otherwise play shows, so exactly one of the two is visible.
     */
    private void setPlayPauseVisible(boolean keepPause) {
        final boolean pauseVisible = keepPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE recolors the current icon with the primary color; SEQUENTIAL and any other mode
     * reset the icon and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the
     * primary color; OFF and any other mode use the plain icon in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; the single Toast is created lazily and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * These setters look up their view on first use and again after onStop clears the field.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the last title, which is saved with the instance state and compared against
     * no_track by refreshPlayerUi and the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once currentTimeView has been resolved; it also leaves the time label visible,
     * since the timer may have stopped while hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it through its owner; true only
     * when the cache service is bound, the name is non-empty and a file exists at the service's
     * path for it.
     */
    private static boolean isFileCached(Audio41037 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Puts the seek bar and time label back to zero, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Keeps the track position of the service's playlist when a reloaded playlist replaces it
    private void updatePlaylistIntoService(Playlist newPlaylist) {
        // With no service playlist, the new one is simply handed over. A service playlist other
        // than both this activity's playlist and newPlaylist's logical playlist is left in place
        // through an early return.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index kept is the service's own index when its item matches the service's
                // current item; otherwise newPlaylist is searched for that item, then by uri. For
                // example index -1 with current item X at position 6 of newPlaylist gives 6, and
                // an index that is still invalid is not applied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so playback from another
     * screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, which throws when it is missing or not a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Stopped resets progress, shows play and clears the title to an empty string
                    // unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button with progress at zero
                    // before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their per-row playback state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty one sent while the service is
                // stopped clears the title instead, unless it already reads no_track.
                String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message when one is given.
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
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
     * Registered with the local broadcast manager in onStart for the ringtone service's success
     * and error actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces the current one, and a
     * missing file triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced.
                final boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist receives the stored repeat and shuffle modes before it is
                // synced into the service and shown.
                Playlist loadedPlaylist = Audio41037_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistIntoService(playlist);

                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager, which updates the
                    // saved file.
                    savePlaylist();

                    // The service receives the new instance too when it held no playlist or the
                    // replaced one, so both continue to share a single object.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if ((audioService != null)
                            && (isCurrentPlaylistPlaying())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so the full expansion runs instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except there is no save (the expand request already asked
                // the manager to save) and no player refresh; the refresh progress then stops.
                final boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio41037_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistIntoService(playlist);

                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefresh();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41037.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf; only ERROR_EXPANDING stops the refresh
                // progress.
                final String statusStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // AsyncTask<Params, Progress, Result>
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio41037 owner;

        /**
         * Walks the playlist off the main thread, aligns each row's cache record with the files on
         * disk and the service's playback, and returns whether any record changed. The loop stops
         * early when the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (owner.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and the current-row step below also requires samePlaylist.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // Check for deleted items
                    int numTracks = owner.playlist.size();
                    // A record marked downloaded loses that mark if caching is off or its file is
                    // gone; one in state DOWNLOADED without the mark gains it when the file
                    // exists, or drops to NONE when it doesn't.
                    for (int i = 0; ((i < numTracks) && (!isCancelled())); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isReady(url)) {
                                // Update cached state
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // This is a local file, just check if it is still cached
                                    // if caching is enabled.
                                    boolean fileDeleted = !cacheEnabled || !isFileCached(owner, cacheItem.fileName);
                                    if (fileDeleted) {
                                        // Yes, delete from cache list
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Yes, check if cached file exists
                                    boolean fileExists = cacheEnabled && isFileCached(owner, cacheItem.fileName);
                                    if (fileExists) {
                                        // Yes, cached
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        // No, not cached
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Check if it is playing or queued
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the download queue on, QUEUED remote, non-live items are
                                // requested for download; otherwise a row left in PLAYING or
                                // STREAMING that is not the service's current track is set to
                                // STOPPED.
                                if ((!queueEnabled) || (cacheState != CacheItem.CacheState.QUEUED)) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if ((!samePlaylist) || (!isCurrent)) {
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.requestDownload(item.uri);
                                        }
                                    }
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check for deleted items
                    int numTracks = owner.playlist.size();
                    // Without an audio service only the downloaded marks are checked; playback
                    // states are left as they are.
                    for (int i = 0; ((i < numTracks) && (!isCancelled())); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isReady(url)) {
                                // Update cached state
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // This is a local file, just check if it is still cached
                                    // if caching is enabled.
                                    boolean fileDeleted = !cacheEnabled || !isFileCached(owner, cacheItem.fileName);
                                    if (fileDeleted) {
                                        // Yes, delete from cache list
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Yes, check if cached file exists
                                    boolean fileExists = cacheEnabled && isFileCached(owner, cacheItem.fileName);
                                    if (fileExists) {
                                        // Yes, cached
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        // No, not cached
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean b) {
            if (!isCancelled()) {
                boolean changed = b.booleanValue();
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
