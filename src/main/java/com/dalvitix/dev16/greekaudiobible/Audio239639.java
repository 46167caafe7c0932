/*
 * Drives one audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the transport controls, seek bar and
 * title in step with the service through local broadcasts. The playlist is either built straight
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio239639_PlaylistManager. That manager's result comes back as a broadcast and is handed over
 * through its static current playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service fields may be null at many points and most methods check them
 * first. Context menu items drive track info dialogs, downloads, playback actions and ringtone
 * assignment; the permissions needed for ringtones are remembered in pending fields across the
 * permission round trips.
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

public class Audio239639 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so every instance shares it; isActivityEnabled asks it whether this screen is
     * enabled.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop. A null field is what tells the next onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Overwritten in onStart from PodcastPreferences before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. Together they keep onStart from binding twice and tell onStop whether there is
     * anything to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's result after a load or an expand.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * the dialog can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Passed to TrackNames.getName to build share text when nothing better is available.
     */
    int trackIndex = -1;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * needRefresh decides whether the refresh item stays in the options menu. refreshPending
     * records a refresh animation that was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    /**
     * True from the moment dialog 2 is shown until it is confirmed or cancelled; saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared once
     * showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI for which isNewPage returns false. It is saved and restored with the instance state.
     */
    volatile String lastInvalidPage;
    /**
     * Ringtone type (1, 2 or 3) and playlist index that are waiting for a permission result. A
     * value of -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly. It is
     * restored across recreation so that the same path is taken again.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayTrack comes from the launching intent, with -1 meaning none; autoPlayPending asks
     * for track 0. The service connection and refreshAdapter both consume these values, and
     * whichever runs first with a bound service and a playlist acts on them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * These start values are replaced by applyThemeColors during onCreate whenever the toolbar
     * theme attribute is set.
     */
    private int primaryColor = -536870913;
    private int controlsBackgroundColor;
    private int secondaryColor = -536870913;

    private TrackInfoTask trackInfoLoader;

    /**
     * Control views are looked up lazily and cached. seekBar and trackTitleView are cleared in
     * onStop, so they are looked up again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility that the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the old one
     * instead of queuing a second toast.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as those
     * in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Text last passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    @Override
    protected final boolean isActivityEnabled() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio239639_activity_title); }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239639_activity_title);

        // The controls layout is inflated into its stub. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause share one slot; setPlayPauseVisible later makes one of them visible and
        // the other gone.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Since changes in contents do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while the track info dialog is shown or being prepared
        boolean firstRunning;
        // Restores the state that onSaveInstanceState wrote. firstRunning ends up true when the
        // track info dialog was showing or its data was still being fetched; a true value later
        // selects a maximum age of zero for the playlist load.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            firstRunning = showingTrackInfo;
            lastInvalidPage = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                firstRunning = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // Restores the last title text together with statusText.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            firstRunning = false;
        }

        Intent intent = getIntent();

        // Auto-play is read from the intent only on a fresh start, so recreating the activity
        // after rotation does not start the track again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its result will arrive through
        // PlaylistManagerReceiver, so no new request is sent. Expandability is recomputed only on
        // a fresh start, since otherwise it was restored above.
        if (Audio239639_PlaylistManager.isLoadingOrExpanding(this)) {
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239639_track_types,
                        R.array.Audio239639_track_files);
                needRefresh = playlistExpandable;
            }
            // An expand in progress shows the refresh animation. Because the options menu does not
            // exist yet, startRefreshAnimation only sets refreshPending here.
            if (Audio239639_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239639_track_types,
                    R.array.Audio239639_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog state gives 86400000L, while restoring
                // when track info was shown or being fetched gives 0L.
                long maxAge = !showingTrackInfo && !firstRunning ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the stored shuffle and repeat modes, and are shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239639/playlist_351623_214224_239639";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio239639_track_files,
                        R.array.Audio239639_track_titles,
                        R.array.Audio239639_track_descriptions,
                        R.array.Audio239639_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The id is the activity's class name; it travels with the playlist, for instance
                // in the download-then-play intent built from the context menu.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation of the screen
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is stored in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. Play, pause, previous, next and the title and time texts get the primary
     * color, and the shuffle and repeat indicators get the secondary color. A primaryColor of -1
     * means the color is derived from the toolbar theme's text color; when no toolbar theme
     * attribute is set, the field keeps its previous value.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Secondary color defaults to the primary color
        secondaryColor = this.primaryColor;

        // With no toolbar theme attribute, the secondary color stays equal to the primary color.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Each view is checked for null because the controls layout might not have been inflated.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls background unchanged. The foreground is passed on
        // as is, so -1 there also means theme-derived colors.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds both services and registers the three local receivers, then refreshes the controls
        // from whatever state is already known.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same flags, so onStop unbinds them together.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Only these five actions reach AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            // Creates a new intent filter for the audio service broadcasts that matter for the UI
            IntentFilter statusIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Results of the load, expand and save requests sent to Audio239639_PlaylistManager arrive
        // through this filter.
        if (playlistManagerReceiver == null) {
            // Creates a new intent filter for the playlist manager broadcasts that matter for the UI
            IntentFilter statusIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
            }
        }

        // On a fresh start the service is not connected yet, so this shows the idle state;
        // onServiceConnected calls it again once the binder arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the stopped state resyncs an expandable playlist with the manager. An
        // EXPANDED status runs the expansion again, and SAVED reloads the saved file with the same
        // age limit that onCreate uses. Any other status does nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio239639_PlaylistManager.getStatus(this);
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

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and playback state while the activity leaves the
        // foreground.
        savePlaylistPosition();

        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Passes the playlist to the manager for saving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio239639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache refresh is cancelled before unbinding, since its background loop reads the
        // cache service.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updatePlaybackUi looks the views up again and takes the title from
        // the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch and stops the blink before the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        stopBlink();

        super.onDestroy();
    }

    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is stored only while the
        // track info dialog is showing; otherwise onCreate reads the default of 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Callback for when the AudioService is connected or disconnected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and its get() may return null, so later
            // steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // When this playlist's track is paused, the blinking position is restarted, which is
            // the same state AudioServiceReceiver sets on a Paused broadcast.
            if (audioService != null) {
                // Check if we want the blink to be on or off when this activity becomes visible again
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. An empty service gets ours without starting playback.
            // If the service already holds the same playlist, the activity adopts the service's
            // instance so both share the current index and state. A different playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Pending auto-play is consumed here, and an explicit track index takes priority
                // over the play-first-track request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Callback for when the AudioCacheService is connected or disconnected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // After binding, the cache service selects its shared cache file and then merges this
            // screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio239639_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            trackInfoLoader = null;
        }
    };

    /**
     * Interval in milliseconds between seek bar refreshes while a track is playing.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 1000;
    /**
     * Each tick flips the current time view between visible and invisible; stopBlink leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            // Toggle the visibility of the current position to make it blink
            if (currentTimeView != null) {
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
     * Refreshes the seek bar and the elapsed time, then reposts itself on the seek bar only while
     * the service is playing. The loop therefore ends by itself on pause or stop, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return; // if not initialized yet, exit
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is known, so the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position); //get and set current time
                    setCurrentTime(TimeFormat.format(position)); //set pos even when paused
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) //if is playing, repeat progressRunnable to update the seekbar
                {
                    seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERNAL);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio239639_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239639");
    }

    /**
     * Selects the index in the local playlist, then gives the whole playlist to the service and
     * starts playback with an explicit play intent that carries the index. Nothing is sent when
     * the adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
            // The service is started rather than only bound, so playback continues after the
            // activity unbinds in onStop.
            startService(startIntent);

            // Forces the next updatePlaybackUi to replace the title with the service's now-playing
            // text.
            trackTitleView = null;

            // If the connection is not up yet, binding again lets onServiceConnected refresh the
            // controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and stores the
     * mode name under REPEAT_MODE. A message is shown only when it is non-empty, so menu choices
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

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
     * Sets the mode on both the local playlist and the service's playlist and stores it under
     * PLAYLIST_MODE. With SHUFFLE the local list is shuffled first. The service list is then
     * shuffled only when hasSameOrder reports that it differs from the local list, or when there
     * is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!current.hasSameOrder(playlist)) {
                        current.shuffle();
                    }
                } else {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Because getString always has a default, the
     * fallbacks to the playlist, the service and finally OFF apply only when the preferences
     * object is null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. The fallback
     * chain is reached only when the preferences object is null, and an unknown stored name throws
     * from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, so
     * refreshAdapter can scroll back to it. It also stores the playlist's playback state name and
     * current index. Example: if rows 3 to 9 are fully visible, 3 is stored.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
        // The share item is pinned to the action bar with its own icon when sharing from the menu
        // is allowed, and removed otherwise.
        if (shareMenuAllowed) {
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
        // The refresh item exists only for playlists that need refreshing. When it does exist, an
        // animation requested earlier through refreshPending starts now that the item can be
        // found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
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
        // Each time the menu opens, this checks the submenu entries that match the stored shuffle
        // and repeat modes. The repeat submenu falls back to the off entry for any other mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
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

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices take effect only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding so refreshAdapter can restore it when
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio239639_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239639");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, adding the URI for remote
                // items. Without a playing track it uses the playlist's current item. If the text
                // is still empty, it falls back to the name from TrackNames.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action and the item id carries the playlist position,
        // which onContextItemSelected reads back. Ringtone, notification, alarm and share entries
        // are added only when their allowed flags permit; the ringtone entry also requires a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service is connected and holds the same playlist as this screen. Most
        // controls act on the service only in that case.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set when the menu was built, using the item id as the
        // playlist index. Handled groups return true, and unknown groups are passed to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The progress dialog's onPrepareDialog starts the fetch for this
                            // item.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Only remote, non-live items can be downloaded. The play request is wrapped in a
                // PendingIntent that is handed to the cache service with the download. It carries
                // the track index, the playlist id, the manager's action prefix, the title and a
                // PendingIntent for loading Audio239639_playlist.json through the manager.
                case 11: // download and play when ready
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents distinct; the system
                            // would otherwise merge PendingIntents that have equal intents and
                            // equal codes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239639_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio239639_PlaylistManager.createLoadIntent(this,
                                    "Audio239639_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // Without a bound cache service, the same download is requested by
                                // starting the service with a DOWNLOAD intent that carries the
                                // auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getString(R.string.Audio239639_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239639");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    // Queues a download of a remote, non-live item without auto-play, either
                    // directly or through a started service.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the chosen index and log a play event.
                case 15: // play
                    playTrack(index);
                    getAnalyticsEventName();
                    getString(R.string.Audio239639_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239639");
                    break;
                case 16: // pause
                    // Pause, and stop below, act only when the chosen row is the service's current
                    // track in this playlist.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                    break;
                case 18: // play from the beginning
                    // Resets the stored progress of the row to zero. If the row is the service's
                    // current track, playback also seeks to the start. The list is redrawn only
                    // when something was actually reset.
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                            if (itemAdapter != null) {
                                itemAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    // Deletes the cached file either directly or by starting the cache service
                    // with a DELETE intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent actionIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                actionIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(actionIntent);
                            }
                        }
                    }
                    break;
                case 4: // share
                    // Shares getNowPlayingText for the chosen item. A toast is shown when the item
                    // or the playlist is missing.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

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
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 1: // ringtone
                    // The group number is also the ringtone type code used by
                    // setRingtoneWithPermission and the permission request code. Without the
                    // system-settings write permission, the user is first asked through a dialog
                    // that can open the settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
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

    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // Records the pending request and then checks WRITE_EXTERNAL_STORAGE. If it is missing, it
        // asks for it, showing a rationale dialog first when the platform suggests one; the
        // ringtone type is the request code so onRequestPermissionsResult knows which sound to
        // set. If it is already granted, the sound is set at once and the pending fields are
        // cleared.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239639.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    // pendingTrackIndex equals index at this point, since it was just assigned
                    // above.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which value. Back
        // or a touch outside the dialog goes to the cancel listener.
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
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds. Denied or empty
        // results set nothing, and the pending fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // Explains the need and, on OK, opens the system screen that lets this package modify
        // system settings. The outcome comes back through onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS, which continues the pending ringtone request.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent,
                                        Audio239639.REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Below API level M there is no runtime check, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo metadata) {
        // Called with fetched metadata, and posts the dialog work so it runs on the UI thread. It
        // closes the progress dialog, fills the track info fields and shows dialog 2. With usable
        // metadata, the song title follows two line separators after the item title; for example,
        // item "A" and song "B" give "A", a blank line, then "B". The Shoutcast section lists
        // status, listeners and bitrate; otherwise it is empty and therefore hidden.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (metadata != null &&
                            metadata != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title + nl + nl +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Analytics records whether the URI matched lastInvalidPage.
                    if (isNewPage(selectedItem.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewPage(String trackUri) {
        // False for a null URI or one equal to lastInvalidPage. A live stream with such a URI
        // skips the metadata fetch in onPrepareDialog.
        return (trackUri != null &&
                !trackUri.equals(lastInvalidPage));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info, and dialog 3 is an indeterminate progress dialog shown while
        // the info is fetched. The inflated view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children. Both ways of closing dialog 2 clear
        // showingTrackInfo.
        switch (id) {
            case 2: // Track Info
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
            case 3: {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so it
                // is created fresh the next time.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
        // Runs before each showing of a managed dialog. For dialog 2 each section is shown only
        // when its text is non-empty; for dialog 3 it starts the fetch that matches the item's
        // kind.
        switch (id) {
            case 2:
                // Each section's heading, divider line and text are shown or hidden together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; an earlier scroll would be limited by the old content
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams query their metadata unless the URI is the remembered one, in which
                // case empty info is shown at once.
                if (pendingItem != null) {
                    final AudioItem selectedItem = pendingItem;
                    if (selectedItem.type.isLiveStream()) {
                        if (isNewPage(selectedItem.uri)) {
                            pendingItem = selectedItem;
                            MetadataTask metadataTask = new MetadataTask(new Audio239639_DownloadTrackInfoListener(this, selectedItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(selectedItem.uri);
                        } else {
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = selectedItem;
                        final MetadataListener infoScraper = new Audio239639_MetadataTrackInfoListener(this, selectedItem);

                        // Assets are opened relative to the playlist folder when it has one; for
                        // example, folder "f" and URI "a.mp3" open "f/a.mp3". If the asset cannot
                        // be opened, an error runnable is posted instead of a result.
                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoScraper);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = selectedItem.uri;
                                String subDir = playlist != null ? playlist.folder : null;
                                if (subDir != null && !"".equals(subDir)) {
                                    fileName = subDir + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio239639_TrackInfoErrorRunnable(this, selectedItem));
                                }
                            }
                        } else {
                            // Other items are read by FileInfoLoader from their URI.
                            FileInfoLoader streamTask = new FileInfoLoader(infoScraper);
                            trackInfoTask = streamTask;
                            streamTask.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted and the failure is logged.
                    if (handler != null) {
                        handler.post(new Audio239639_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings screen closes, the pending ringtone request continues only if the
        // write permission is now granted and a request is still pending; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private int lastRotation = -1;

    /**
     * Request code that onActivityResult matches for the settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These flags decide which context menu entries are offered and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean isPhone() {
        // The device counts as a phone when it reports any phone type, or when no TelephonyManager
        // is available.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks, in this order, that external storage is mounted, a playlist exists, the item is
        // valid, it is not a live stream, and the device is a phone when the type is ringtone.
        // Each failed check shows a toast. On success, SetRingtoneService receives the item, the
        // playlist folder and the RingtoneManager type.
        boolean stateOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (stateOK) {
            // Copy audio file and set it as ring tone
            if (playlist != null) {
                AudioItem audioItem = playlist != null && playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    // A live stream cannot be used as a ringtone
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Unable to set a ringtone on wi-Fi only devices
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Supplies the sound name for toast texts. Any type other than the three RingtoneManager
        // types throws IllegalArgumentException.
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds share text from the title plus any non-empty artist, album and year in
        // parentheses, followed by the URI for remote items, all wrapped in listening_to. Example:
        // title "T", artist "A" and year "Y" give "T (A, Y)". Without a title the URI alone is
        // used, and with no item the format gets an empty string.
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackNumber = audioItem.artist;
                String discNumber = audioItem.album;
                String trackNumberMax = audioItem.year;
                boolean hasTrackNumber = (trackNumber != null && trackNumber.length() > 0);
                boolean hasDiscNumber = (discNumber != null && discNumber.length() > 0);
                boolean hasTrackNumberMax = (trackNumberMax != null && trackNumberMax.length() > 0);
                if (hasTrackNumber || hasDiscNumber || hasTrackNumberMax) {
                    trackTitle += " (";
                    if (hasTrackNumber) {
                        trackTitle += trackNumber;
                        if (hasDiscNumber) {
                            trackTitle += ", " + discNumber;
                        }
                        if (hasTrackNumberMax) {
                            trackTitle += ", " + trackNumberMax;
                        }
                    } else if (hasDiscNumber) {
                        trackTitle += discNumber;
                        if (hasTrackNumberMax) {
                            trackTitle += ", " + trackNumberMax;
                        }
                    } else if (hasTrackNumberMax) {
                        trackTitle += trackNumberMax;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play gives the playlist to the service and plays the current
        // index, or 0 when there is no playlist. Previous and next go to the service when this
        // playlist is playing; otherwise they only move the local selection and redraw the list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent actionIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    actionIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                    actionIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);

                    getAnalyticsEventName();
                    getString(R.string.Audio239639_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239639");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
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
                if (isPlaylistPlaying()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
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
                // Shuffle toggles on and off. Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast for each step.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Reconciles the cache service's per-entry state with the files on disk and with the audio
     * service's playback state in the background, and redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        Audio239639 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean bResult) {
            // A cancelled task leaves the list untouched.
            if (this.isCancelled()) {
                return;
            }

            if (bResult != null && bResult == true &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each entry the cache knows: the downloaded flag is cleared when caching is off or
         * the file is gone, and a DOWNLOADED state without the flag either gets the flag or is
         * reset to NONE. With the audio service bound, queued entries are requested again when
         * auto-download is on, stale PLAYING or STREAMING states become STOPPED, and the current
         * entry gets STREAMING, PLAYING or PAUSED. Returns true when any state changed.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean bResult = false;

            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean keepQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int entryCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < entryCount && !isCancelled(); ++i) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String fileName = entry.uri;
                            boolean isCurrent = entry.isSameAs(current);
                            if (activity.audioCacheService.isReady(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    // The downloaded file must still exist
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        bResult = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    bResult = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (keepQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (entry.isRemote() && !entry.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(entry.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any entry other than the one
                                    // currently playing in this playlist is stale.
                                    if (!playlistPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        bResult = true;
                                    }
                                }
                            }

                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        bResult = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        bResult = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    bResult = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-file checks run.
                    int entryCount = activity.playlist.size();
                    for (int i = 0; i < entryCount && !isCancelled(); ++i) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String fileName = entry.uri;
                            if (activity.audioCacheService.isReady(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        bResult = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    bResult = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return bResult;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only for a non-empty name whose path, resolved by the cache service, exists on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view. Before the menu exists, it sets refreshPending
        // so onCreateOptionsMenu can start the animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears refreshPending, so a stopped animation is not restarted when the menu is
        // rebuilt.
        refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Syncs the seek bar, times, title and play/pause buttons with the service. When the
        // service is missing or playing another playlist, everything resets to idle and the blink
        // stops. Otherwise the seek bar range follows the track duration and the progress loop
        // starts while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // A title set by a broadcast is kept, unless the view was just looked up again or
                // the title shows no_track.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int trackPosition = audioService.getPosition();
                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormat.format(trackPosition));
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
                    // Starts the one-second progress loop; it keeps going only while the service
                    // is playing.
                    seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERNAL);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, because setProgress calls from the progress loop arrive with
            // fromUser false. A drag while another playlist is playing only moves the label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBarX, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) { // only response to triggers from user (instead of setProgress)
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress)); //set current time, even when paused
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBarX) {
                }

                public void onStopTrackingTouch(SeekBar seekBarX) {
                }
            });

            // Run after the listener is set, so the buttons match the final playing state.
            boolean playing = audioService.isPlaying();
            setPlayPauseVisible(playing);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the JSON file with the given maximum age. PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED comes back, and the latter triggers an expand.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239639_PlaylistManager.class);
        String filename = "Audio239639_playlist.json";
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239639_PlaylistManager.class);
        String filename = "Audio239639_playlist.json";
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", filename);
        // The playlist reaches the manager through its static current playlist, which has to be
        // set before the service is started; PLAYLIST_SAVED arrives when the save is done.
        Audio239639_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from the expander's path, load mode, modes and
        // id without tracks. It then sends the resource array ids to expand from and asks the
        // manager to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio239639_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239639/playlist_351623_214224_239639";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239639_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239639_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239639_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239639_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239639_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239639_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands the given playlist to the audio service, keeping the track that is currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a list other than this screen's, the sync continues only
                // if that list is the same playlist; its current track is then carried over. The
                // index is reused while it still points at the playing item; otherwise the playing
                // item is searched for by item and then by URI. Example: an index of -1 with the
                // playing item at position 2 of the new list selects 2.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved listIndex. With the service bound, pending auto-play starts only when the service
        // is stopped, or paused on another playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio239639));
        } else {
            PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean plistIsPlaying = false;
                boolean listsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !listsAreSame)) {
                    plistIsPlaying = true;
                }
                if (plistIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is cleared even when the service's state kept it from
                // playing.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean plistIsPlaying = false;
                boolean listsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !listsAreSame)) {
                    plistIsPlaying = true;
                }
                if (plistIsPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause is shown only when a track is playing and the service holds this playlist;
        // otherwise play is shown.
        if (playing && isPlaylistPlaying()) { //show Pause
            playing = true;
        } else { //show Play
            playing = false;
        }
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // With shuffle on, the icon is tinted with the primary color. Off, or any other mode,
        // resets the icon and uses the secondary color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // Off uses the plain repeat icon in the secondary color. One track uses the repeat-one
        // icon, and all tracks the plain icon, both tinted with the primary color.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeat) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    private void setTotalTime(String text) {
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
        // The text is recorded in statusText even when the view is missing, so it is still saved
        // and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE); // Set visibility to visible
        }
    }

    private void resetSeekBar() {
        // Used when playback stops, to put the seek bar and elapsed time back at zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Updates the player controls when the audio service reports a change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen mirrors only its own
            // playback.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playState) {
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink(); // Stop any previous blink that was on
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // On Stopped a shown title is cleared to an empty string, but a no_track
                        // title is left in place.
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink(); // When stopped, stay on
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // On Preparing the new title and the pause button are shown, and the
                        // position is reset to zero.
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped blanks the title, unless it already reads no_track.
                boolean emptyContent = nowPlayingText == null ||
                        nowPlayingText.length() == 0;
                if (emptyContent) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message.
                String msgStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (msgStr != null) {
                    setTrackTitle(msgStr);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of setting a ringtone.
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
     * Updates the activity when the playlist manager has loaded, expanded or saved the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playIntended stays true when the service is bound and holds either no playlist
                // or the same one as the old local list. This is decided before the local list is
                // replaced.
                boolean playIntended = true;
                if (audioService == null ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playIntended = false;
                }
                // The stored modes are read before the swap and put on the new list, so a reload
                // does not reset shuffle or repeat.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239639_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is handed back to the manager for saving.
                    savePlaylist();

                    if (playIntended) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // Check if we want the blink to be on or off when this activity becomes visible again
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If nothing could be loaded, the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving here, since the expand request already
                // asked the manager to save afterwards. The refresh animation stops whether or not
                // a playlist came back.
                boolean playIntended = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playIntended = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239639_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playIntended) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only an expand error needs handling here, which stops the refresh animation.
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
}
