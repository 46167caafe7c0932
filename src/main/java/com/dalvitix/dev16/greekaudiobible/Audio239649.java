/*
 * Runs an audio player screen. It builds a track playlist from resource arrays, or has a playlist
 * manager service load or expand one, shows it in a RecyclerView, and controls playback through a
 * bound AudioService while an AudioCacheService tracks downloaded copies. onStart binds both
 * services and registers the local broadcast receivers, and onStop undoes all of it; the
 * connection callbacks then reconcile the activity's playlist with the service's and start any
 * pending autoplay. The manager hands playlists over through its static current playlist,
 * announced by local broadcasts, and player broadcasts drive the seek bar, title, buttons and
 * list. Menus cover track info dialogs, sharing, repeat and shuffle modes kept in shared
 * preferences, cache actions, and setting a track as a ringtone after permission checks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio239649 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * One helper shared by every instance of this activity; isActivityEnabled asks it about the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour of the music controls, recorded only when applyColors receives a value
     * other than -1.
     */
    private int controlsColor;
    /**
     * The last text passed to setTrackTitle, even when the title view was missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a new now-playing text
     * may overwrite the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager lbm;
    /**
     * Background reconciliation of cache states. onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated when dialog 2 is created. onSaveInstanceState reads
     * its scroll view position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved with the instance state, reset to 0 for
     * each new info display, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored through the bundle, and
     * rendered by onPrepareDialog; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is parcelled as "GettingTrackInfo" so that a
     * recreated activity treats info as still pending and prepares the progress dialog for it
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared in isNewTrackInfoUrl; the track info result is logged as invalid when the
     * item's URL equals it. Volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastInvalidInfoHtml;
    /**
     * Whether the playlist comes through the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or playlist update, track 0 starts if nothing else claims
     * playback. onCreate always resets it to false.
     */
    private boolean autoStartPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be the very instance the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask contentLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to TrackNames.getName for the fallback share text when no other text could be
     * built; -1 until set.
     */
    int playingTrackIndex = -1;
    /**
     * The pending permission fields record which sound type (1 ringtone, 2 notification, 3 alarm)
     * and which track index wait on a permission answer; -1 in both means none.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast error = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound and bindRequested keep bindService and unbindService paired: onStart binds only
     * when neither is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; share starts enabled, the three sound types start disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the current-time blink: the value before each tick decides whether the text is
     * shown.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to that thread's Looper, and
     * runnables posted from fetch listeners run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * recreation does not replay it. Whichever of onServiceConnected or updatePlaylistView handles
     * it first resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to the player service. On connect it adopts or pushes the playlist, refreshes the
     * controls and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its service reference is read. The steps
            // below check audioService for null before using it.
            Audio239649.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio239649.this.serviceBound = true;
            // Refreshing first makes the seek bar, times, title and play button reflect the
            // service's current state before any autoplay is issued.
            Audio239649.this.refreshPlaybackUi();
            // A service paused on this screen's playlist makes the current time blink, the same
            // signal used for the Paused broadcast.
            if (Audio239649.this.audioService != null && Audio239649.this.isPlayingCurrentPlaylist()
                    && Audio239649.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio239649.this.startTitleBlink();
            }
            // Three outcomes: if the service holds a non-empty playlist that isSamePlaylist
            // matches, the activity adopts the service's instance and hands it to the adapter; if
            // the service holds none or an empty one, the activity's playlist is pushed; if it
            // holds a different non-empty playlist, neither side changes.
            if (Audio239649.this.currentPlaylist != null && Audio239649.this.audioService != null) {
                Playlist playlist = Audio239649.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio239649.this.currentPlaylist.isSamePlaylist(playlist)) {
                        Audio239649.this.currentPlaylist = playlist;
                        Audio239649.this.audioService.startPosition = 0;
                        Audio239649.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio239649.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio239649.this.audioService.setPlaylist(Audio239649.this.currentPlaylist);
                    Audio239649.this.audioService.startPosition = 0;
                    Audio239649.this.audioService.setAutoPlay(false);
                }
                // An explicit autoplay index takes precedence over autoStartPending, and both are
                // consumed here so a later reconnect does not replay. Example: AutoPlayTrack 3
                // calls playTrack(3), then resets the index to -1 and clears autoStartPending.
                if (Audio239649.this.autoPlayTrackIndex >= 0) {
                    Audio239649.this.playTrack(Audio239649.this.autoPlayTrackIndex);
                    Audio239649.this.autoPlayTrackIndex = -1;
                    Audio239649.this.autoStartPending = false;
                } else if (Audio239649.this.autoStartPending) {
                    Audio239649.this.playTrack(0);
                    Audio239649.this.autoStartPending = false;
                }
            }
            // Icons are refreshed last, after the playlist choice, because getShuffleMode and
            // getRepeatMode fall back on the playlist and service when preferences are missing.
            Audio239649.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStop still calls
            // unbindService for a binding that ended this way. audioService keeps its last value.
            Audio239649.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once connected it selects the cache file and merges this
     * screen's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder cast as the player connection; the null check below guards against an
            // empty reference.
            Audio239649.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio239649.this.cacheServiceBound = true;
            if (Audio239649.this.audioCacheService != null) {
                // The shared cache file is selected before this screen's own cache file is loaded
                // and merged.
                Audio239649.this.audioCacheService.selectFile("audio_cache.dat");
                Audio239649.this.audioCacheService.loadAndMerge("Audio239649_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio239649.this.cacheServiceBound = false;
            // The content loader is dropped together with the cache connection.
            Audio239649.this.contentLoader = null;
        }
    };
    /**
     * Each tick flips the current-time text between VISIBLE and INVISIBLE. The text is
     * shown when titleVisible was true before the flip, so the text and the flag alternate.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio239649.this.currentTimeView != null) {
                if (Audio239649.this.titleVisible) {
                    Audio239649.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio239649.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio239649.this.titleVisible = !Audio239649.this.titleVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once per second. It reschedules itself only while the
     * service reports playing, so pausing or stopping ends the loop, and refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio239649.this.audioService != null) {
                if (Audio239649.this.seekBar != null) {
                    int position = Audio239649.this.audioService.getPosition();
                    // A position of -1 is still given to the seek bar, which clamps progress into
                    // its range, while the time text shows "0:00" instead of a formatted -1.
                    if (position != -1) {
                        Audio239649.this.seekBar.setProgress(position);
                        Audio239649.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio239649.this.seekBar.setProgress(position);
                        Audio239649.this.setCurrentTime("0:00");
                    }
                    if (Audio239649.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the update on the UI thread; with no
                        // seek bar view or no service nothing is rescheduled.
                        Audio239649.this.seekBar.postDelayed(Audio239649.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isActivityEnabled() {
        // Asks the shared helper whether this screen is enabled, using the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239649_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lbm = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239649_activity_title);
        // The music controls are inflated from a ViewStub. NO_ID (-1) as the inflated id keeps the
        // id set in the controls layout, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayButtonState toggles them often; every
        // control routes clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // A fixed-size RecyclerView skips re-measuring itself when adapter contents change, which
        // fits the frequent notifyDataSetChanged calls.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // Restores track info, title, refresh state and the expandable flag written by
        // onSaveInstanceState; without a bundle nothing counts as restoring track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastInvalidInfoHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was still in progress also counts as restoring track info, which makes
            // loadPlaylist below accept only a fresh playlist.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once so the controls do not flash the empty title before
            // the service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Autoplay comes from the intent only on a fresh start; after recreation the bundle exists
        // and the extra is ignored.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;
        // When the manager is idle, expandable tracks are loaded through it and the result arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; otherwise the playlist is built
        // here and shown at once.
        if (!Audio239649_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239649_track_types,
                    R.array.Audio239649_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age passed to the manager: 86,400,000 ms, which is 24 hours, normally,
                // and 0 while track info is showing or being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The direct build takes files, titles, descriptions and types from parallel
                // resource arrays, applies the persisted shuffle and repeat modes, and uses the
                // activity class name as the playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio239649/playlist_351623_214224_239649";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio239649_track_files,
                        R.array.Audio239649_track_titles, R.array.Audio239649_track_descriptions,
                        R.array.Audio239649_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                this.currentPlaylist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // recreated activity has them from the bundle. The playlist itself arrives later
            // through PlaylistManagerReceiver.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239649_track_types, R.array.Audio239649_track_files);
            }
            // An expansion already in progress shows the refresh animation; if the menu is not
            // built yet, this only sets startProgressWhenReady.
            if (Audio239649_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // while this screen is in front.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the default display's rotation is recorded.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. The colour -1 means derive the accent from the toolbar theme's text
     * colour; any other value is used directly. Because an opaque white is -1 as an int, white
     * passed here is treated as "use the theme". The secondary colour comes from the theme given
     * the accent, or equals the accent when no toolbar theme is set. Shuffle and repeat get the
     * secondary colour, and the update icon methods retint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls background unchanged; the foreground is always
        // passed on, where -1 again means the theme colour.
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the start action.
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guarded block, so the single pair of unbind
            // calls in onStop matches both bindings.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field doubles as a registered flag: non-null means registered with the
        // LocalBroadcastManager, and onStop unregisters and nulls it.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.lbm.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Ringtone results come back from SetRingtoneService as RINGTONE_SET or ERROR.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.lbm.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded or error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.lbm.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Called even before the services connect, so the controls show their disabled "no track"
        // state until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio239649_PlaylistManager.getStatus(this);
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

    /**
     * Saves the list scroll position and playback index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        // Cleared on every pause, so the flag only covers the span after a retain call.
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // avoids overlapping writes from this screen.
        if (this.playlistExpandable && !Audio239649_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both connections are unbound together because onStart binds them together.
        if (this.serviceBound || this.bindRequested) {
            // unbindService is called only while bound or binding; calling it without a bind
            // throws IllegalArgumentException.
            unbindService(this.playerConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.lbm.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.lbm.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.lbm.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached title and seek bar views makes the next refreshPlaybackUi look them
        // up again; a null title view also lets it overwrite the title with the service's
        // now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action view and clears the deferred-start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled with interruption and the blinker stopped before
        // super.onDestroy, so neither touches the destroyed activity's views later.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change; the flag lasts until
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when present, so a missing key on restore means no fetch
        // was in progress.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastInvalidInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view only while the info
        // dialog is showing; otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A base playlist with
     * path, modes and id (no tracks added here) goes into the manager's static slot, the four
     * array ids travel as extras, and SAVE_AFTER_EXPANDING makes the manager save to the JSON file
     * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, where the
     * refresh animation is stopped.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239649_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio239649/playlist_351623_214224_239649";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio239649_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239649_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239649_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239649_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239649_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239649_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist: the adapter is created once and later only given the new playlist.
     * The list scrolls to the index savePlaylistPosition stored, then a pending autoplay runs if
     * the service is present.
     */
    private void updatePlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        // The activity is passed three times to the adapter as context, context-menu listener and
        // item-click listener.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio239649));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first completely visible row saved in onPause; 0 when nothing was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist. Example: the service paused on this same playlist does
                // not autoplay, keeping the user's paused track. The index is reset either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoStartPending) {
                    // Without a pending auto start there is nothing to do, and autoStartPending
                    // stays false.
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when both a playlist and the service exist; otherwise the pending auto
            // start waits for onServiceConnected.
            this.autoStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio239649_activity_title);
        // Each tap on a row logs an Audio Play event for this screen.
        Analytics.logEvent("Audio", "Play", "Audio239649");
    }

    /**
     * Plays a track by index. The index is set on the activity's playlist first; playback then
     * needs both an adapter item at that index and a service. The playlist is pushed to the
     * service and the play action sent with startService, so the service keeps running beyond the
     * binding. The title view is dropped so the next refresh rewrites the title.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // audioService can be non-null while unbound after onServiceDisconnected. In that case
            // the same intent is bound again and the controls refresh later in onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, apart from the activity's own
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the icon, then persists
     * its name under REPEAT_MODE. commit writes synchronously, so the next getRepeatMode sees it.
     * A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist (shuffling it when SHUFFLE) and to the
     * service's playlist. The service's list is shuffled again only when hasSameOrder reports that
     * its order differs from the activity's, and is left alone when they already match. The mode
     * name is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.currentPlaylist == null || !playlist.hasSameOrder(this.currentPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback chain
     * (playlist, then service, then OFF) runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode;
        if (playerPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: PLAYLIST_MODE in preferences, defaulting to SEQUENTIAL, with
     * the playlist and service consulted only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (playerPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, such as an empty list or one row taller than
            // the screen; 0 is stored instead.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Besides the scroll position, the playlist's playback state name and current
                    // index are stored when a playlist exists.
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with the share icon when share is enabled,
        // and removed otherwise.
        if (this.shareMenuVisible) {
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
        // The refresh item is kept only when a refresh action is needed, and its reference lets
        // start and stop of the animation expand and collapse it. A start requested before the
        // menu existed happens now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the base class's createOptionsMenu result for the inflated menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entry that matches the current shuffle mode: SEQUENTIAL maps to
        // "off" and anything else to "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK maps to "single", ALL_TRACKS to "all", and OFF or any other mode keeps
                // the "off" entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // Handled items return true; the rest go on to super.onOptionsItemSelected.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first so the rebuilt list can return to it,
                // then asks the manager to expand the playlist again and logs the refresh.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239649_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239649");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a playlist present; without one the item passes
                // on to the base class.
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service's track when it has one: "listening to" plus
                // the now-playing text unless that is empty or the no_track text, followed by the
                // URI for a remote item. Example: an empty now-playing text and a remote item give
                // just the URI. Without a service track, the playlist's current item is formatted
                // by buildShareText.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    text = buildShareText(this.currentPlaylist.getCurrentItem());
                }
                // An empty text falls back to "listening to" with the name TrackNames gives for
                // playingTrackIndex.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TrackNames.getName(this, this.playingTrackIndex))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // After a shuffle change handled stays false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent only when a service is known; the item counts as handled either
                // way.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with the
     * one shown here. Most player broadcasts and controls depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem audioItem = this.currentPlaylist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index; -1 goes straight to the base class.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Groups 1 to 3 need permission to write system settings first; once that is granted
            // they go on to the storage permission step in requestRingtonePermission, which sets
            // the sound.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    // Group 4 shares the chosen row's item, falling back to the TrackNames name
                    // when buildShareText gives an empty string. A missing item or playlist shows
                    // an error toast instead.
                    case 4:
                        if (this.shareAllowed) {
                            if (this.currentPlaylist != null) {
                                AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            TrackNames.getName(this, this.playingTrackIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    default:
                        switch (groupId) {
                            // Group 11 downloads a remote, non-live item and plays it when done. A
                            // play intent (track index, playlist id, manager prefix, title, and a
                            // pending intent that reloads the playlist JSON) is wrapped in a
                            // PendingIntent for the cache service to fire. Separate IdGenerator
                            // request codes keep the two pending intents from matching each other.
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent starts it.
                            case 11:
                                if (this.currentPlaylist != null) {
                                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist = this.currentPlaylist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }
                                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio239649_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio239649_PlaylistManager.createLoadIntent(this,
                                                "Audio239649_playlist.json");
                                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(audioItem.uri, false, true, service);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getString(R.string.Audio239649_activity_title);
                                            Analytics.logEvent("Audio", "Play", "Audio239649");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12 only queues a download, without autoplay, for a remote
                            // non-live item, through the bound service or a DOWNLOAD intent.
                            case 12:
                                if (this.currentPlaylist != null) {
                                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.requestDownload(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            // Group 13 cancels a download, and only through a bound cache service.
                            case 13:
                                if (this.currentPlaylist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                                playTrack(itemId);
                                getEventName();
                                getString(R.string.Audio239649_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239649");
                                break;
                            case 15:
                                playTrack(itemId);
                                getEventName();
                                getString(R.string.Audio239649_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239649");
                                break;
                            // Groups 16 and 17 pause or stop, but only when the row is the current
                            // track of the playlist the service is playing.
                            case 16:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.currentPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.currentPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                }
                                break;
                            // Group 18 restarts a track: for the playing track it seeks to 0 and
                            // resets the cached progress, and for any other track it only resets
                            // the progress. The list refreshes when either happened.
                            case 18:
                                if (this.audioService != null && this.currentPlaylist != null) {
                                    boolean changed = false;
                                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.currentPlaylist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Group 19 deletes the item's cached file through the bound service or
                            // a DELETE intent.
                            case 19:
                                if (this.currentPlaylist != null) {
                                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        break;
                }
            } else if (this.currentPlaylist != null) {
                // Group 6 records the item and shows progress dialog 3, whose onPrepareDialog
                // starts the metadata fetch.
                AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            // Every group handled in this method consumes the selection.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the pending type and track, then makes sure external storage may be written. Without
     * it, either a rationale dialog or the system prompt is shown, with the type (1 to 3) as
     * request code, and onRequestPermissionsResult finishes the job. With it, the sound is set at
     * once: type 3 (alarm) maps to ringtone type 4, while 1 and 2 pass unchanged.
     */
    private void requestRingtonePermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage writes are not
        // permitted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is the negative button, which drops the pending request; -1 is the
                        // positive button, which asks the system, with the pending type as request
                        // code.
                        switch (which) {
                            case -2:
                                Audio239649.this.pendingPermissionType = -1;
                                Audio239649.this.pendingPermissionTrack = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio239649.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio239649.this.pendingPermissionType);
                                return;
                            default:
                                Audio239649.this.pendingPermissionType = -1;
                                Audio239649.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio239649.this.pendingPermissionType = -1;
                        Audio239649.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtoneForTrack(track, 1);
                break;
            case 2:
                setRingtoneForTrack(track, 2);
                break;
            case 3:
                setRingtoneForTrack(track, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Records the pending request and asks the user to open the system screen for modifying system
     * settings. Its result returns to onActivityResult with request code 50, which continues with
     * the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio239649.this.pendingPermissionType = -1;
                        Audio239649.this.pendingPermissionTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        Audio239649.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio239649.this.pendingPermissionType = -1;
                        Audio239649.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio239649.this.pendingPermissionType = -1;
                Audio239649.this.pendingPermissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23, the WRITE_SETTINGS permission is granted at install, so no runtime check
        // applies.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called by the fetch listeners, possibly off the UI thread. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler: close the progress dialog,
     * fill the fields, reset the scroll, show dialog 2, and log whether the URL differs from the
     * last invalid one.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio239649.this.removeDialog(3);
                    Audio239649.this.setTrackInfo(audioItem, trackMetadata);
                    Audio239649.this.trackInfoScrollY = 0;
                    Audio239649.this.showingTrackInfo = true;
                    Audio239649.this.showDialog(2);
                    if (Audio239649.this.isNewTrackInfoUrl(audioItem.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // A null URL never counts as new; otherwise it is new unless it equals the URL recorded in
        // lastInvalidInfoHtml.
        return url != null && !url.equals(this.lastInvalidInfoHtml);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate "getting track info"
     * progress. Each is created once and reused, so onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio239649.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio239649.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
                // rebuilt next time; without a running task, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio239649.this.trackInfoTask != null) {
                            Audio239649.this.trackInfoTask.cancel(true);
                            Audio239649.this.trackInfoTask = null;
                            Audio239649.this.pendingTrackItem = null;
                            Audio239649.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is hidden (GONE) when its text is null or empty, so an empty heading
            // never shows.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // The title falls back to the track_has_no_title text when empty.
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; a scrollTo
                        // before layout would be clamped to 0. Example: info scrolled to 400
                        // before a rotation comes back at 400.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio239649.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3's preparation starts the fetch for the pending item. Because
            // pendingTrackItem survives recreation through the bundle, preparing the dialog again
            // starts a new fetch.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams with a URL not marked invalid get their status fetched by a
                // MetadataTask; a URL matching lastInvalidInfoHtml is shown at once with the empty
                // ShoutcastInfo.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataTask.LoadListener shoutcastListener = new Audio239649_TrackInfoDownloadListener(this, audioItem);
                        MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                MetadataListener fileListener = new Audio239649_TrackMetadataListener(this, audioItem);
                // Assets are opened by descriptor under the playlist folder when it is set and
                // non-empty, for example folder "a" and file "b.mp3" give "a/b.mp3". openFd throws
                // an IOException for a missing or compressed asset, and the fallback runnable is
                // then posted instead.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio239649_TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from its URI by a FileInfoLoader.
                FileInfoLoader streamTask = new FileInfoLoader(fileListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, an error runnable is posted and the failure logged.
            if (this.handler != null) {
                this.handler.post(new Audio239649_ShowTrackInfoErrorRunnable(this));
            }
            Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 returns from the system settings screen. If writing is now allowed and a request
        // is still pending, it goes on to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // No telephony service counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneForTrack(int index, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED. The checks run in order: storage mounted, a
        // playlist, a valid index, not a live stream, and a phone for ringtone type 1; each
        // failure shows its own toast. On success SetRingtoneService receives the item, folder and
        // type, and answers through the RINGTONE_SET or ERROR broadcast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem;
                if (this.currentPlaylist.isValidIndex(index)) {
                    audioItem = this.currentPlaylist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                1).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            this.currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    private String getTypeLabel(int i) {
        // Maps ringtone types 1, 2 and 4 to their labels; any other value throws
        // IllegalArgumentException. The callers here pass only 1, 2 or 4.
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Formats an item for sharing as "title (artist, album, year)", leaving out empty parts and
     * the parentheses when all three are empty; a remote item gets a space and its URI appended.
     * Example: title "Psalm", artist "A", no album, year "2000" and a remote URI u give "Psalm (A,
     * 2000) u". With no title only the URI is used, and the whole text goes into the listening_to
     * format.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        String withArtist = text + artist;
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes the activity's playlist to the service and plays its current index, or
            // index 0 without a playlist. Nothing happens before the service is known.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                            this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio239649_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239649");
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service when it is playing this playlist; otherwise
                // only the activity's playlist index moves and the list is refreshed, so the
                // choice shows without starting playback.
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. If the menu is not
     * built yet the request is remembered in startProgressWhenReady and carried out in
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if it exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is enabled only when the service
     * plays this playlist; it then takes the track's duration as maximum, the current position and
     * times, and restarts the progress loop if playing. Otherwise everything resets to the "no
     * track" state and the blink stops. Nothing happens without a seek bar view.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced with the now-playing text only when no title view is
                    // cached, no status exists, or the status is the no_track text, so text set by
                    // broadcasts is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. User drags seek the service only
                // while it plays this playlist, but the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio239649.this.audioService != null) {
                            if (Audio239649.this.isPlayingCurrentPlaylist()) {
                                Audio239649.this.audioService.seekTo(progress);
                            }
                            Audio239649.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayButtonState(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayButtonState(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.LOAD", null, this, Audio239649_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239649_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.action.SAVE", null, this, Audio239649_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239649_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent.
        Audio239649_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    private void setPlayButtonState(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; play and
        // pause are always set to opposite visibility.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon with the secondary tint; SHUFFLE
     * keeps the drawable and switches to the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary tint, ONE_TRACK the
     * repeat-one icon in the accent tint, and ALL_TRACKS the plain icon in the accent tint. In the
     * ALL_TRACKS branch the second setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused with new text, so rapid mode changes replace the
     * visible message rather than stacking. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.error == null) {
                this.error = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.error != null) {
                this.error.setText(message);
                this.error.show();
            }
        }
    }

    /**
     * The time views are looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so later comparisons with
        // no_track see the intended title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stopping can land on the invisible phase, so the current time is made visible again. Nothing
     * happens until the current-time view is known.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service gives for that name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo trackMetadata) {
        // The empty instance is compared by identity, so it must be the shared object returned by
        // ShoutcastInfo.empty().
        if (trackMetadata != null && trackMetadata != ShoutcastInfo.empty()) {
            // A non-empty stream song title goes below the item title after a blank line. The
            // status block lists online or offline (any non-zero status counts as online), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            String property = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(trackMetadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so their sections stay hidden; the
        // description comes from the item. audioItem must not be null here.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private void resetSeekBar() {
        // The seek bar is looked up again if onStop dropped it, then reset with the time text.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        // Restarts the blink timer that flips the current-time text.
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's playlist nothing is re-indexed. A
                // different playlist that isSamePlaylist does not match returns early, leaving the
                // service's playlist as it is.
                if (!servicePlaylist.equals(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's current index is kept when its item matches the service's
                    // current item; otherwise the new playlist is searched for that item, then for
                    // its URI. Example: a reloaded list where the playing item moved from index 2
                    // to 5 ends with index 5 selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The service's playback state is copied onto the playlist before it replaces the
                // service's copy, with the start position reset to 0.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        // Icons follow the persisted modes, not only those on the playlist.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Handles manager results. A loaded or expanded playlist replaces currentPlaylist with the
     * persisted repeat and shuffle modes applied, is synced with the service, shown and iconed; a
     * loaded one is also saved again. A not-loaded answer starts an expansion from the resource
     * arrays, and an expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pushToService = true;
            if ("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||: the playlist is not pushed when the service is unknown
                // or holds a different non-null playlist. pushToService therefore stays true only
                // with a non-null service.
                if (Audio239649.this.audioService == null
                        || Audio239649.this.audioService.getPlaylist() != null
                        && !Audio239649.this.audioService.getPlaylist().isSamePlaylist(Audio239649.this.currentPlaylist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio239649.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239649.this.getShuffleMode();
                Playlist playlist = Audio239649_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio239649.this.currentPlaylist = playlist;
                    Audio239649.this.currentPlaylist.repeatMode = repeatMode;
                    Audio239649.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio239649.this.syncServicePlaylist(Audio239649.this.currentPlaylist);
                    Audio239649.this.updatePlaylistView();
                    Audio239649.this.updateModeIcons();
                    Audio239649.this.savePlaylist();
                    if (pushToService) {
                        Audio239649.this.audioService.setPlaylist(Audio239649.this.currentPlaylist);
                        Audio239649.this.audioService.startPosition = 0;
                    }
                    Audio239649.this.refreshPlaybackUi();
                    if (Audio239649.this.audioService != null && Audio239649.this.isPlayingCurrentPlaylist()
                            && Audio239649.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio239649.this.startTitleBlink();
                    }
                }
                // The load path leaves the refresh animation alone; only expansion results and
                // errors stop it.
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio239649.this.expandPlaylist();
                return;
            }
            // An expansion result is not saved here, since the expansion was requested with
            // SAVE_AFTER_EXPANDING, and the animation stops even when the manager has no playlist.
            if ("com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio239649.this.audioService == null
                        || Audio239649.this.audioService.getPlaylist() != null
                        && !Audio239649.this.audioService.getPlaylist().isSamePlaylist(Audio239649.this.currentPlaylist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio239649.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239649.this.getShuffleMode();
                Playlist playlist = Audio239649_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio239649.this.currentPlaylist = playlist;
                    Audio239649.this.currentPlaylist.repeatMode = repeatMode;
                    Audio239649.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio239649.this.syncServicePlaylist(Audio239649.this.currentPlaylist);
                    Audio239649.this.updatePlaylistView();
                    Audio239649.this.updateModeIcons();
                    if (pushToService) {
                        Audio239649.this.audioService.setPlaylist(Audio239649.this.currentPlaylist);
                        Audio239649.this.audioService.startPosition = 0;
                    }
                }
                Audio239649.this.stopRefreshAnimation();
                return;
            }
            if (!"com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.Audio239649.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Save and load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio239649.this.stopRefreshAnimation();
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

    /**
     * Handles player broadcasts, ignoring all of them unless the service plays this screen's
     * playlist. State changes drive the title, play button, blink and seek bar; position and
     * now-playing updates go straight to their views; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio239649.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws a NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing title and the pause button and resets
                    // progress to 0 while the track loads.
                    case Preparing:
                        if (Audio239649.this.audioService != null) {
                            Audio239649.this.setTrackTitle(Audio239649.this.audioService.getNowPlayingText());
                        }
                        Audio239649.this.setPlayButtonState(true);
                        Audio239649.this.stopTitleBlink();
                        if (Audio239649.this.seekBar != null) {
                            Audio239649.this.seekBar.setProgress(0);
                        }
                        Audio239649.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        Audio239649.this.resetSeekBar();
                        Audio239649.this.setPlayButtonState(false);
                        Audio239649.this.stopTitleBlink();
                        if (Audio239649.this.statusText != null
                                && !Audio239649.this.statusText.equals(Audio239649.this.getString(R.string.no_track))) {
                            Audio239649.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        Audio239649.this.refreshPlaybackUi();
                        Audio239649.this.setPlayButtonState(true);
                        Audio239649.this.stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the current-time blink.
                    case Paused:
                        Audio239649.this.setPlayButtonState(false);
                        Audio239649.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change refreshes the list so rows can redraw their playing marks.
                RecyclerView.Adapter adapter = Audio239649.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio239649.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    Audio239649.this.seekBar.setProgress(position);
                    Audio239649.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped and the
                // title is not no_track, incoming text is blanked, matching the Stopped handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio239649.this.audioService != null
                            && Audio239649.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio239649.this.statusText != null
                            && !Audio239649.this.statusText.equals(Audio239649.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio239649.this.getString(R.string.no_track);
                }
                Audio239649.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio239649.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the background thread in doInBackground and on the UI thread in onPostExecute.
         */
        Audio239649 activity;

        CacheSyncTask(Audio239649 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty placeholder item stands
                    // in for the current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Example: an entry marked downloaded while caching is off, or
                                    // whose file is gone, is marked not downloaded and counts as a
                                    // change.
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same reconciliation of downloaded flags without a service; entries whose
                    // flag already matches the file are skipped without counting as a change.
                    int size = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
