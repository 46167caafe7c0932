/*
 * Drives a playlist screen for audio tracks: a RecyclerView of tracks with a control bar, while
 * playback runs in a bound AudioService and download state lives in a bound AudioCacheService. The
 * playlist is either built directly from string-array resources in onCreate or loaded and expanded
 * by Audio239636_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist and undoes the binding and registration. The service connection reconciles
 * this screen's playlist with the one the service holds before any pending auto-play starts.
 * Context-menu actions chain through WRITE_SETTINGS and storage-permission steps for ringtones,
 * and through managed dialogs and background tasks for track info, keeping in-flight state in
 * fields that survive recreation via the instance bundle.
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

/**
 * The activity is its own click listener for every control-bar button and also the adapter's
 * item-click and context-menu listener, so PlaylistAdapter reports row positions straight into
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio239636
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs used by the track-info flow: showDialog(DIALOG_PROGRESS) comes
     * first and its onPrepareDialog starts the fetch, and showTrackInfo later swaps it for
     * DIALOG_TRACK_INFO once the result is in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean flagEnabled = true;
    /**
     * One static helper shared by every instance of this activity; isActivityEnabled asks it
     * whether the screen may run.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();
    private int actionBarColor;
    private String statusText;
    /**
     * Obtained from the binder in onServiceConnected and set to null again in onDestroy, so it is
     * null before the first connection and after destruction; every use below checks for that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info dialog; written from the live ScrollView in
     * onSaveInstanceState and re-applied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog to show or hide
     * each dialog section, and carried through the instance bundle so the dialog can be rebuilt
     * after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown, cleared when
     * the result arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so onCreate
     * knows a fetch was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Background task doing the current track-info fetch; kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in isNewTrackInfo; an equal uri makes a live-stream info request
     * skip the network fetch. Declared volatile so a value written on one thread is seen by the
     * others, and kept across recreation.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * playlist manager; it decides whether onStop saves the playlist file and whether onRestart
     * reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null until onCreateOptionsMenu runs, or when the menu
     * has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start the animation once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; onPrepareDialog fills the dialog views only when it
     * is set, and both close paths of the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the list. After onServiceConnected it may be the very instance the
     * service holds, so index or mode changes made here also reach the service.
     */
    private Playlist playlist;
    private TrackInfoTask cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to TrackNames.getName to build share text when nothing better is available;
     * starts at -1.
     */
    int adapterPosition = -1;
    /**
     * This field and pendingPermissionTrack carry the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the playlist index across the asynchronous settings and
     * permission steps; -1 means nothing is pending, and both are reset together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors replaces accentColor when the toolbar theme attribute
     * resolves and always derives themeColor from it. Accent marks an active shuffle or repeat
     * mode, themeColor an inactive one.
     */
    private int accentColor = -536870913;
    private int themeColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set before bindService so
     * repeated onStart or playTrack calls don't bind twice while a connection is pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task listeners run
     * on the UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when bindService from onStart or playTrack completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service comes from its serviceRef, and later steps null-check the result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that position, duration and state can be read from the service, the control bar
            // is redrawn.
            refreshPlayerUi();
            logPlayerUpdates();
            // When the service is paused on this same playlist, the blinking time display is
            // resumed to show the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Reconcile the two playlists: adopt the service's instance when it is the same
            // playlist, hand ours over when the service has none or an empty one, and leave both
            // alone when it is a different playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and playback state
                    // here identical to what is actually playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback of the handed-over or adopted playlist is set to begin at
                        // position 0.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheNotificationEnabled());
                        isCacheNotificationEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it receives this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheNotificationEnabled());
                }
                isCacheNotificationEnabled();
                // An explicit track from the launching intent wins over the generic
                // pendingAutoPlay request; each is consumed here so a later reconnect does not
                // replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are redrawn from the stored preferences, which may differ from what the
            // service showed before.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound together with the audio service in onStart and
     * unbound with it in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this activity's own cache file is
                // then merged into it, so loadAndMerge works against the selected file.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio239636_cache.dat");
            }
            isCacheNotificationEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
            isCacheNotificationEnabled();
        }
    };

    /**
     * Each tick of the BlinkTimer flips the current-time view between visible and invisible;
     * startTitleBlink runs it while paused and stopTitleBlink halts it and leaves the view
     * visible.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                if (titleBlinkOn) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                // Flipping after each tick makes successive ticks alternate, e.g.
                                // visible, invisible, visible.
                                titleBlinkOn = !titleBlinkOn;
                            }
                        }
                    });

    /**
     * Keeps the seek bar and time label in step with playback about once a second; refreshPlayerUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition reports -1 when no position is known, in which case the label
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing, so
                    // pausing or stopping ends the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // When onStop has set seekBar to null the runnable does not repost, which also
                    // ends the loop.
                    return;
                }
                logPlayerUpdates();
            }
        }
    };

    @Override
    protected final boolean isActivityEnabled() {
        // Whether this screen may run is decided by the shared helper under the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239636_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved state, and then either builds the playlist at
     * once or asks the playlist manager for it; the options menu and service binding come later in
     * the lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers the three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239636_activity_title);

        // Forcibly set ViewStub layout and inflate ViewStub; hide ViewStub if inflation fails
        ViewStub viewStub =
                findViewById(R.id.music_controls);

        // Inflates the music-control layout into the stub; if inflation yields no view, the stub
        // is hidden so it takes no space.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id declared in its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup; each one is looked up only
        // when missing and always routes clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev =
                findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next =
                findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleSwitch =
                findViewById(R.id.indicator_shuffle);
        if (shuffleSwitch != null) {
            shuffleSwitch.setOnClickListener(this);
        }
        ImageButton repeatSwitch =
                findViewById(R.id.indicator_repeat);
        if (repeatSwitch != null) {
            repeatSwitch.setOnClickListener(this);
        }

        // Init list
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was under way at save time; it then forces a
        // playlist load with a zero age limit below.
        boolean gettingTrackInfo = false;

        // Restores the values written in onSaveInstanceState under the same keys; a missing key
        // yields null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingAudioItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is pushed straight into the title view so the bar shows it
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not trigger auto-play a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, this screen decides between loading a saved playlist and
        // building one; when it is loading or expanding, its broadcast will deliver the playlist
        // later.
        if (!Audio239636_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist file; does the completed expanded playlist exist?
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239636_track_types, R.array.Audio239636_track_files);
            if (playlistIsExpandable) {
                // If so, load it, accepting a saved copy up to 24 hours old
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit on the saved copy's age; 0
                // is passed instead when track info was showing or being fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // For non-expandable playlists the whole playlist is built synchronously from four
                // parallel string arrays of files, titles, descriptions and types.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio239636/playlist_351623_214224_239636";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio239636_track_files,
                        R.array.Audio239636_track_titles, R.array.Audio239636_track_descriptions,
                        R.array.Audio239636_track_types);
                // Shuffle and repeat come from the stored preferences so a new playlist starts in
                // the user's last modes.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, which the playlist manager and the
                // service see as well.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // The adapter is attached now, since no manager broadcast will arrive for this
                // path.
                refreshList();
            }
        } else {
            // The playlist file exists; check whether the completed playlist exists
            if (savedInstanceState == null) {
                // Only on a fresh start are both flags computed here; after recreation they
                // already came from the bundle.
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio239636_track_types, R.array.Audio239636_track_files);
            }

            // At this point the menu does not exist yet, so the call only records the request in
            // progressWhenReady.
            if (Audio239636_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to use the theme's own accent colour.
        applyThemeColors(-1);
    }

    /**
     * Tints the control bar: play, pause, prev, next and the time and title texts take the accent
     * colour, while the shuffle and repeat switches start with themeColor, their inactive tint.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means the theme's accent color
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A 0 resource id means the attribute is not set, so the accent colour keeps its
            // previous value (the field's starting value on the first call).
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = accentColor;
        }

        // themeColor falls back to the accent colour and is replaced by the theme's secondary
        // colour derived from that accent when the theme attribute resolves.
        themeColor = this.accentColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
                    this.accentColor);
        }

        // Set accent color
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat use themeColor here; updateShuffleIcon and updateRepeatIcon later
        // switch them to accentColor when a mode is active.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Called with colours for the action bar and accent; -1 for the action bar leaves the control
     * bar background unchanged.
     */
    @Override
    protected final void applyColors(int actionBarColor, int accentColor) {
        // The control bar background follows the action-bar colour so the two match.
        if (actionBarColor != -1) {
            this.actionBarColor = actionBarColor;

            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.actionBarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Builds "audio" from "Audio" plus "_event", giving "audio_event".
     */
    private static String eventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Binds the services and registers the receivers once per start; onStop undoes each step,
     * which keeps the flags and receiver fields in step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The flag pair prevents a second bind while one is already connected or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // An explicit intent with the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent =
                    new Intent(
                            "com.dalvitix.dev16.greekaudiobible.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both are bound and unbound
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null; onStop sets the fields back to
        // null, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Draws the bar with whatever is known now; before the connection completes this shows the
        // "no track" state.
        refreshPlayerUi();
    }

    /**
     * When the screen returns after being stopped, an expandable playlist is refreshed according
     * to the manager's status: EXPANDED starts another expansion, SAVED reloads the saved file
     * with the one-day age limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Audio239636_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Saving on every pause keeps the list position and playback state current for the next
     * refreshList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Writes the scroll index that refreshList restores the next time the adapter is attached
        // or updated.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up, after persisting the playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // jobs don't write the same file at once.
        if (playlistIsExpandable && !Audio239636_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the background reconciliation loop at its next isCancelled check.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding happens when connected or still binding. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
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

        // Clearing the cached views forces fresh lookups after the next start, and a null seekBar
        // stops progressUpdater from reposting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info fetch and clears audioService so late callbacks find no service to
     * act on.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        stopTitleBlink();

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here matches one read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item goes into the bundle only while a fetch is in progress, so onCreate can
        // tell from its presence that one was.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; when no dialog is showing, the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion: the manager receives a playlist carrying only path, modes and
     * id, plus the resource ids of the four track arrays, and replies with PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio239636_PlaylistManager.class);

        // Unlike onCreate, no addTracks call is made here; the manager is given the track arrays
        // by resource id instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio239636/playlist_351623_214224_239636";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The playlist travels through the manager's static slot because the intent carries only
        // resource ids and the file name.
        Audio239636_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239636_track_files);
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239636_track_titles);
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239636_track_descriptions);
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239636_track_types);
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239636_playlist.json");
        // Asks the manager to write the expanded playlist to the named file once expansion ends,
        // so later starts can load it.
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, and then acts on any pending
     * auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap the playlist so the RecyclerView
        // keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio239636));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackState in onPause and the refresh action.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and the service; without them the request stays pending
        // for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Play now?
        if (autoPlayTrack >= 0) {
            // Playback starts only when the service is stopped, or paused on a different playlist,
            // so an ongoing session is not interrupted.
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The explicit track is dropped even when nothing was started; e.g. with track 3
            // requested while another playlist is playing, nothing plays and the request is gone.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    }

    /**
     * Row tap from the adapter: plays that row, then records the play in analytics.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's "no position" value of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio239636_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239636");
    }

    /**
     * Makes the given index current, hands this playlist to the service and sends it a play
     * command for that index; when the service is not yet bound, binding is started with the same
     * intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is fetched through the adapter, so a position outside its range yields nothing
        // to play.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)
                ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Auto-play is turned off so the service plays only what this explicit command asks
            // for.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action string comes from the service, so the command uses whichever play action
            // the service defines.
            Intent serviceIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // A null title view makes the next refreshPlayerUi re-read the title from the service.
            trackTitleView = null;

            // The connection callback redraws the bar when it arrives, so this path returns
            // without a redraw.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat modes, separate from the per-activity
     * preferences that store the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon, persists it,
     * and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Stored by enum name because getRepeatMode parses it back with valueOf; commit writes
        // synchronously.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies a shuffle mode to both playlists, redraws the icon, persists it and optionally shows
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only switching on shuffle reorders the list; switching it off keeps the current
            // order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be a separate instance, so its mode is updated on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored, e.g. a stored
     * "ONE_TRACK" gives ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            String smode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(smode);
        }
        // Reached only when no preferences object was available; the mode then comes from the
        // playlist, then the service, then OFF.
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

    /**
     * Same lookup as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String smode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(smode);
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

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (an empty list, or no row fully visible) is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state is stored by enum name and the track by index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu from the stored flags: the share item is pinned to the bar or
     * removed, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, an animation requested earlier (progressWhenReady) is
        // started now.
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's own builder adds its items and returns the result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items matching the stored modes each time the menu opens, so they follow
     * changes made with the bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubmenu = shuffle.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubmenu = repeat.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off"; ONE_TRACK and ALL_TRACKS pick their own items, and any other
                // mode keeps "off".
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items; items left unhandled fall through to the base class at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        // Refresh saves the list position, then restarts expansion, which re-delivers the playlist
        // via PLAYLIST_EXPANDED.
        if (itemId == R.id.refresh) {
            handled = true;
            savePlaybackState();
            expandPlaylist();

            eventName();
            getString(R.string.Audio239636_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239636");
            Analytics.logAction("Audio", "Refresh", null);
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The two shuffle items leave handled false, so the base class also sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items apply only when a playlist exists; otherwise they are left to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            // The share text prefers the service's now-playing title and uri, then a description
            // of the playlist's current item, and finally a name from TrackNames.
            String subject = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A title equal to the "no track" placeholder counts as no title.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, title);
                }

                // For remote items the uri is appended after a space, so the share text carries
                // the stream or file address.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when the service has no track but the playlist has a current index.
                subject = describeTrack(playlist.getCurrentItem());
            }

            // Fallback text when neither source produced anything.
            if (subject.length() == 0) {
                subject = getString(R.string.listening_to, TrackNames.getName(this, adapterPosition));
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(i);

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The common guard for UI updates: true only when both objects exist and the service's
     * playlist is the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the row's long-press menu; each entry's group id encodes the action and its item id
     * the row index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index adds nothing at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Group 6 (track info) is offered only for rows that have an item.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; with the starting flag values (ringtone,
        // notification and alarm off, share on) the menu holds track info and share.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu; the item id carries the row
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an item not built by this screen, which is left to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1–3 start the sound-setting chain, 4 shares, 6 shows track info, 11–13 start,
        // queue or cancel downloads, 14–15 play, 16–17 pause or stop, 18 resets progress, and 19
        // deletes the cached file.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is needed first; without it the user is sent to the system
                    // screen, and onActivityResult resumes the chain with the storage-permission
                    // step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Share sends plain text built by describeTrack, or a toast when the row or
                // playlist is missing.
                Intent i = null;

                if (shareEnabled) {
                    AudioItem audioItem;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String subject = describeTrack(audioItem);

                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, TrackNames.getName(this, adapterPosition));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_PROGRESS then starts the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Download-then-play for remote, non-live items: the cache service receives a
            // PendingIntent that will send the play command once the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching, and so reusing, one created earlier for an equal intent; the
                        // load intent below gets its own code for the same reason.
                        int requestCode = IdGenerator.next();
                        Playlist _playlist = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent =
                                new Intent(
                                        "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (_playlist != null) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", _playlist.id);
                        }
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239636_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }

                        // Lets the play path reload the saved playlist file before playing the
                        // given index.
                        Intent loadIntent = Audio239636_PlaylistManager.createLoadIntent(this, "Audio239636_playlist.json");
                        serviceIntent.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the service.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio239636_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239636");

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a plain download with no auto-play, through the bound service or a DOWNLOAD
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the row and log the play.
            case 14: {
                playTrack(index);

                eventName();
                getString(R.string.Audio239636_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239636");

                break;
            }
            case 15: {
                playTrack(index);

                eventName();
                getString(R.string.Audio239636_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239636");

                break;
            }
            // Pause, like stop in group 17, acts only when this row is the current track of the
            // playlist the service is playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent =
                                new Intent(
                                        audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Resets a track's saved progress: the current track is also seeked to 0, while any
            // other track only has its cached progress zeroed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    // Rows are redrawn so progress indicators show the reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19: {
                AudioItem audioItem;

                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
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
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Second step of the sound-setting chain: records the pending pair, then either acts at once
     * when storage permission is granted or asks for it with the type (1–3) as the request code,
     * so onRequestPermissionsResult can map the answer back.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user
            // confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // "Ok": after the user sees the explanation, try again
                                        ActivityCompat.requestPermissions(Audio239636.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // "Cancel"
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The type doubles as the request code, e.g. a notification-sound request uses
                // code 2.
                ActivityCompat.requestPermissions(Audio239636.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the type to the matching RingtoneManager constant for setAsRingtone.
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Nothing is pending once the action has run.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener handles both buttons, telling them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which the button listener never sees.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Completes the storage-permission step for the codes 1–3 used by requestStoragePermission,
     * with the track taken from pendingPermissionTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of the sound-setting chain: explains the need, then opens the system
     * WRITE_SETTINGS screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // "Ok": open the system screen that grants the permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                // Code 50 is the value onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // "Cancel"
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * True when this app may change system settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime check for this permission, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Called by the info listeners when a fetch finishes; the dialog work is posted to the UI
     * thread through mainHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        // The fetch is over, so neither the task nor the pending item needs keeping for
        // cancellation or recreation.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys the progress dialog instead of hiding it, so the next
                    // showDialog(DIALOG_PROGRESS) builds it again and its onPrepareDialog starts a
                    // new fetch.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the uri differs from lastBad7Html.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.logAction("Audio",
                                "Show Track Info",
                                "Valid 7.html");
                        return;
                    }
                    Analytics.logAction("Audio",
                            "Show Track Info",
                            "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBad7Html; while lastBad7Html is null, any
     * non-null value counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog refreshes its contents every time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView =
                        LayoutInflater
                                .from(this)
                                .inflate(R.layout.audio_track_info, null);

                Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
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
                return alert;
            }

            // Indeterminate spinner shown while track info is fetched.
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so a later request builds a
                // fresh one; with no task running, the cancel changes nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return progress;
            }

            default: {
                return (super.onCreateDialog(id));
            }
        }
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the fetch for the progress
     * dialog, every time either one is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The views are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading = null;
                    View line = null;

                    // The title section is always visible, with placeholder text when there is no
                    // title.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description each follow one pattern:
                    // heading, divider and text are shown together when the string is non-empty
                    // and all hidden (GONE) otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout, when the scroll
                                // range is known; the restore happens only when a description is
                                // shown.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Picks the fetch by item kind: live streams read the stream status, assets are
                // read through an asset file descriptor, and everything else is loaded from its
                // uri.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live stream: read its Shoutcast status page
                        if (isNewTrackInfo(audioItem.uri)) {
                            // The item stays pending so a recreation during the fetch can restart
                            // it.
                            pendingAudioItem = audioItem;

                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // listener can stop it.
                            MetadataTask shoutcastInfoTask =
                                    new MetadataTask(new Audio239636_DownloadTrackInfoListener(this, audioItem));
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A uri equal to lastBad7Html skips the fetch; the dialog opens at
                            // once with the empty info, which fillTrackInfo treats as no stream
                            // data.
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    // Non-live items share one listener that reads file metadata.
                    pendingAudioItem = audioItem;
                    MetadataListener listener = new Audio239636_MetadataTrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist's folder when it is set,
                            // e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or
                            // missing folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset can't be opened, the pending state is cleared and an
                            // error runnable is posted instead of running a task.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio239636_TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                        break;
                    }

                    // Non-asset items are loaded from their uri by FileInfoLoader.
                    FileInfoLoader streamInfoTask =
                            new FileInfoLoader(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                    break;
                }

                // Reached only when no item was pending; the spinner is dismissed and a toast says the
                // track info could not be had.
                if (mainHandler != null) {
                    mainHandler.post(new Audio239636_UnableToGetInfoRunnable(this));
                }
                // Logged when the progress dialog was shown with no pending item.
                Analytics.logAction("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Resumes the sound-setting chain after the user returns from the system WRITE_SETTINGS
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues to the storage step only when a request is still pending; without the
                // permission the pending pair is dropped.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the device reports no phone radio; with no TelephonyManager available it is
     * assumed to have one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            hasPhoneService = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Last step of the sound-setting chain: hands the item to SetRingtoneService after checking,
     * in order, mounted external storage, a playlist, a valid index, a non-live item and, for
     * ringtones, a phone radio; each failed check shows a toast instead.
     */
    private void setAsRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                // An invalid index yields null and the "could not get item" toast below.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds may be set without a phone radio; only the
                        // ringtone needs one.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // The folder is sent with the item so the service can resolve asset
                            // paths relative to it.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type in messages; values other than the three RingtoneManager types throw
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Builds a "listening to" sentence for sharing, e.g. title "Song" with artist "A" and year
     * "1999" becomes "Song (A, 1999)", and a remote item then gets " " plus its uri appended.
     */
    private String describeTrack(AudioItem audioItem) {
        String subject = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        // A null item leaves the subject empty, so the format is filled with "".
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parenthesis lists whichever of artist, album and year are present, in that
                // order, separated by commas.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                subject = title;
            } else {
                // With no title, the uri alone is used when it is non-empty.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    subject = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, subject);
    }

    /**
     * Routes control-bar clicks by view id; play, pause and stop are sent to the service as start
     * commands.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and asks for the playlist's current index, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                serviceIntent.putExtra(
                        "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                eventName();
                getString(R.string.Audio239636_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239636");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                // The same split applies to next, which marks the move as MANUAL.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // The switch toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The switch cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is stored
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Collapses the action view and drops any stored request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the control bar: the seek bar, times, title and buttons follow the service when it
     * plays this playlist and reset to an idle state otherwise.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop sets the cached reference to
        // null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // With a track loaded, the seek bar's range becomes the track's duration.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is cached or it shows the placeholder,
                    // so a status or error message already shown is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the value is unknown and is shown as "0:00", as is an unknown
                    // duration below.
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

                    // The per-second updater starts only while playing.
                    if (audioService.isPlaying()) {
                        // Update the progress bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; a drag always updates the time label, but it seeks
                        // only when the service is playing this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the seek bar is disabled and the bar shows zero times and the
            // placeholder title with the blink stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file unless it is older than the given
     * number of milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long milliseconds) {
        Intent serviceIntent =
                new Intent(
                        "com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio239636_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239636_playlist.json");
        // E.g. 86,400,000 accepts a copy saved within the last day.
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliseconds);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to write the current playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio239636_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239636_playlist.json");
        // The intent carries only the file name, so the playlist is placed in the manager's static
        // slot before the service is started.
        Audio239636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Keeps exactly one of play or pause visible: pause while this screen's playlist is playing,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A true argument is honoured only when the service is playing this playlist.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable with the accent tint; every other mode sets the plain
     * shuffle drawable with themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleSwitch =
                findViewById(R.id.indicator_shuffle);
        if (shuffleSwitch != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleSwitch.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleSwitch.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleSwitch.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleSwitch.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleSwitch.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat drawable with themeColor; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the repeat drawable, both ending with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatSwitch =
                findViewById(R.id.indicator_repeat);
        if (repeatSwitch != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatSwitch.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatSwitch.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatSwitch.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatSwitch.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatSwitch.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatSwitch.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatSwitch.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatSwitch.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatSwitch.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace its text instead of queueing new toasts;
     * empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The time setters look their view up once and cache it; a missing view makes the call a
     * no-op.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Also records the text in statusText, which is saved with the instance and compared with the
     * "no track" placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Halts the blinker and forces the time view visible so a stop can't leave it hidden; does
     * nothing while the view is not cached.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Turns an item and optional stream info into the strings the track-info dialog shows.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo metadata) {
        // The empty info object is compared by identity, so it counts as "no stream data".
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // A song title from the stream is added after a blank line, e.g. "Station" followed by
            // two line separators and then the song title.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle =
                        audioItem.title
                                + newline
                                + newline
                                + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Status reads online for any non-zero status value, followed by lines for listeners,
            // peak and maximum listeners, and bitrate.
            trackInfoShoutcast =
                    getString(
                            metadata.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + newline
                            + getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))
                            + newline
                            + getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))
                            + newline
                            + getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))
                            + newline
                            + getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so those dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /**
     * Zeroes the seek bar and time label, looking up the seek bar when it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receiver callers set the playlist field to newPlaylist before calling, so the
        // equals check below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current item is located in the new playlist: by its index when
                    // that index still holds the current item, else by item equality, else by uri.
                    int track = servicePlaylist.getCurrentIndex();
                    // E.g. a service index of 4 whose item matches keeps 4; index -1 falls back to
                    // indexOf, then indexOfUri, and a miss leaves -1.
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newPlaylist.indexOf(audioItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An invalid result leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes the service's playback state so row indicators match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both mode switches from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean shouldRefreshPlayerUi() {
        return true;
    }

    private static boolean logPlayerUpdates() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheNotificationEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Handles the playlist manager's broadcasts: loaded and expanded playlists replace this
     * screen's playlist, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: no service gives false, a service
                // without a playlist gives true, and otherwise the service's playlist is compared
                // with the old one.
                boolean playingThisPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist =
                        Audio239636_PlaylistManager.getCurrentPlaylist();
                // The stored shuffle and repeat modes override whatever the loaded file held.
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // If the service was on this playlist, it is given the new instance so both
                    // stay the same object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshPlayerUi();
                    refreshPlayerUi();
                    logPlayerUpdates();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    isCacheNotificationEnabled();
                }
                return;
            }
            // No usable saved copy (missing or too old), so the playlist is rebuilt by expansion.
            if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio239636.this.expandPlaylist();
                return;
            }
            // Same adoption as for a load, minus the save, since SAVE_AFTER_EXPANDING already
            // asked the manager to write the file.
            if ("com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist =
                        Audio239636_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheNotificationEnabled();
                }
                // The spinner stops even when no playlist was available.
                Audio239636.this.stopRefreshAnimation();
                return;
            }
            if (!"com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.Audio239636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything here, by stopping the spinner.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio239636.this.stopRefreshAnimation();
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
            isCacheNotificationEnabled();
        }
    }

    /**
     * Follows the audio service's state, position, now-playing text and error broadcasts to keep
     * the control bar current.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is not playing this screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing: {
                        // Update title, current time, total time
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the position and blanks the title unless it already shows the
                    // placeholder.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws the whole bar, which also restarts the per-second updater.
                    case Playing: {
                        shouldRefreshPlayerUi();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time display.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn so each row's playing indicator follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and label jump to the reported position; without a cached seek bar
            // nothing is shown.
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                logPlayerUpdates();
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String track = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; non-empty text while stopped, with a real
                // title cached, blanks the title instead.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    track = "";
                }
                setTrackTitle(track);
                return;
            }
            // Only ERROR broadcasts reach this step; their message, when present, replaces the
            // title.
            if (!"com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state, off the UI thread; it returns whether anything changed so onPostExecute can redraw
     * the rows.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, since doInBackground dereferences it unconditionally.
         */
        Audio239636 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise nothing changes and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheDownloadEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, playing states are reconciled as well as downloads; without one
                // only download records are.
                if (activity.audioService != null) {
                    // The audio service is running
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem audioItem = activity.playlist.getItem(ii);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                            // Items the cache service does not report as ready are skipped.
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose caching
                                // is disabled, is marked not downloaded, e.g. downloaded with
                                // caching on but no file gives setDownloaded(false).
                                if (cacheItem.downloaded) {
                                    if (!(cacheDownloadEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Fix the state if necessary
                                    if (cacheDownloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read before any fixes above decides the next step.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are requested for download when
                                // auto-download is on.
                                if (cacheQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // Reset playing or streaming state
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record left on an item that is not
                                    // now playing is set back to STOPPED.
                                    changed = true;
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // An item that is neither playing nor paused keeps its record
                                    // and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not running
                    int count = activity.playlist.size();
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // brought into line with the files.
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem audioItem = activity.playlist.getItem(ii);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record with its file present and caching enabled
                                // needs no change.
                                if (cacheItem.downloaded) {
                                    if (cacheDownloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Records that are neither flagged downloaded nor in state
                                    // DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Fix the state if necessary
                                    if (cacheDownloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, and rows are redrawn only when a record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
